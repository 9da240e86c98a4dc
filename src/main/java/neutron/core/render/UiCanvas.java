/*
 * Implements the Canvas drawing interface on top of a UiSubmission strategy. It keeps a stack of
 * transform poses and a stack of screen-space clip rectangles, and sends every draw call to the
 * strategy with the current top of both stacks. Shapes and shadows are first offered to the
 * strategy as analytic commands. If the strategy declines, they are baked into mask textures
 * through UiResources and blitted. Text goes either to the game's native text renderer or to glyph
 * batches sent through the glyph sink. Each stack starts with a root entry that cannot be popped,
 * and after finish() the calls guarded by active() throw IllegalStateException.
 */
package neutron.core.render;

import java.awt.Font;
import java.awt.font.LineMetrics;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Consumer;

import neutron.core.ui.theme.Theme;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.GameText;

/** Routes scoped UI commands through a submission strategy. */
public final class UiCanvas implements Canvas {
	private UiSubmission strategy;
	private UiResources resources;
	private GameText gameText;
	/**
	 * Bound once as a method reference; glyphs() reads the pose and clip when a batch arrives, so
	 * glyphs use whatever transform and clip are current at that moment.
	 */
	private final UiResources.GlyphSink glyphSink = this::glyphs;
	/**
	 * Top entry (element()) is the active transform; the stack holds at least the root pose until
	 * finish().
	 */
	private final Deque<UiSubmission.Pose> poses = new ArrayDeque<>();
	/**
	 * Top entry is the active clip in whole screen pixels; each pushed clip is already intersected
	 * with its parent.
	 */
	private final Deque<UiSubmission.Clip> clips = new ArrayDeque<>();

	public UiCanvas(Frame frame, UiSubmission strategy, UiResources resources) {
		this(frame, strategy, resources, null);
	}

	public UiCanvas(
		Frame frame,
		UiSubmission strategy,
		UiResources resources,
		GameText gameText
	) {
		this.strategy = strategy;
		this.gameText = gameText;
		this.resources = resources;
		// The root clip covers the frame, with negative pixel sizes clamped to 0; a zero-sized
		// frame gives an empty clip, which makes drawable() reject every draw.
		poses.push(strategy.rootPose());
		clips.push(new UiSubmission.Clip(
			0, 0, Math.max(0, frame.pixelWidth()), Math.max(0, frame.pixelHeight())
		));
	}

	@Override public void flush() {
		strategy.flush();
	}

	/** Drops references to backend objects after the draw callback ends. */
	public void finish() {
		strategy = null;
		resources = null;
		gameText = null;
		// Once strategy is null, active() throws before any element() call can reach these empty
		// deques.
		poses.clear();
		clips.clear();
	}

	private void active() {
		if (strategy == null) throw new IllegalStateException("Draw callback has ended");
	}

	/**
	 * Returns false for zero, negative, NaN or infinite sizes (NaN fails w > 0), for a tint whose
	 * alpha byte is 0 (e.g. 0x00FFFFFF), or when the current clip is empty; it throws after
	 * finish().
	 */
	private boolean drawable(float w, float h, int tint) {
		active();
		UiSubmission.Clip clip = clips.element();
		return w > 0 && h > 0 && Float.isFinite(w) && Float.isFinite(h) && tint >>> 24 != 0 &&
			clip.left() < clip.right() && clip.top() < clip.bottom();
	}

	@Override public void pushTransform(
		float dx, float dy, float sx, float sy, float degrees
	) {
		active();
		// Composes the new local transform onto the current one, so nested pushes accumulate.
		poses.push(poses.element().thenLocal(dx, dy, sx, sy, degrees));
	}

	@Override public void popTransform() {
		active();
		// Refuses to pop the root pose.
		if (poses.size() <= 1) throw new IllegalStateException("Transform stack underflow");
		poses.pop();
	}

	/** Intersects the transformed bounds with the parent clip in screen space. */
	@Override public void pushClip(float x, float y, float w, float h) {
		active();
		UiSubmission.Clip parent = clips.element();
		// The negated tests also catch NaN. An empty clip is still pushed so the caller's popClip
		// stays balanced, and everything drawn inside it is hidden.
		if (!(w > 0) || !(h > 0)) {
			clips.push(new UiSubmission.Clip(0, 0, 0, 0));
			return;
		}
		UiSubmission.Pose pose = poses.element();
		// Transformed origin of the rectangle in screen space.
		double ox = pose.xx() * x + pose.xy() * y + pose.dx();
		double oy = pose.yx() * x + pose.yy() * y + pose.dy();
		// Axis-aligned screen bounds of the transformed rectangle: each edge adds only the
		// negative (for min) or positive (for max) parts of the two edge vectors. With xx=2, xy=0,
		// dx=10, x=5, w=20 this gives origin 20, left 20, right 60.
		int left = Math.max(
			parent.left(),
			edge(ox + Math.min(0, pose.xx() * w) + Math.min(0, pose.xy() * h))
		);
		int right = Math.min(
			parent.right(),
			edge(ox + Math.max(0, pose.xx() * w) + Math.max(0, pose.xy() * h))
		);
		int top = Math.max(
			parent.top(),
			edge(oy + Math.min(0, pose.yx() * w) + Math.min(0, pose.yy() * h))
		);
		int bottom = Math.min(
			parent.bottom(),
			edge(oy + Math.max(0, pose.yx() * w) + Math.max(0, pose.yy() * h))
		);
		// If the rectangle misses the parent, right or bottom is raised to left or top, which
		// keeps the clip well-formed but empty.
		clips.push(new UiSubmission.Clip(left, top, Math.max(left, right), Math.max(top, bottom)));
	}

	/** Rounds a screen-space edge to the nearest pixel. */
	private static int edge(double value) {
		// Halves round upward: 2.5 becomes 3 and -2.5 becomes -2.
		return (int) Math.floor(value + 0.5);
	}

	@Override public void popClip() {
		active();
		if (clips.size() <= 1) throw new IllegalStateException("Clip stack underflow");
		clips.pop();
	}

	public void nativeGui(float x, float y, Consumer<Object> draw) {
		// The fixed 16x16 opaque size only satisfies drawable(), so native GUI drawing is skipped
		// only when the clip is empty or the canvas is finished.
		if (drawable(16, 16, 0xFFFFFFFF))
			strategy.nativeGui(poses.element(), clips.element(), x, y, draw);
	}

	@Override public void rect(float x, float y, float w, float h, int argb) {
		if (drawable(w, h, argb)) strategy.fill(poses.element(), clips.element(), x, y, w, h, argb);
	}
	@Override public void rounded(float x, float y, float w, float h, float radius, int argb) {
		mask(ShapeMask.Kind.ROUNDED, x, y, w, h, radius, 0, argb);
	}
	@Override public void ring(float x, float y, float w, float h, float radius, float width, int argb) {
		active();
		// A ring with non-positive stroke width draws nothing but still fails after finish().
		if (width > 0) mask(ShapeMask.Kind.RING, x, y, w, h, radius, width, argb);
	}
	@Override public void shadow(
		float x, float y, float w, float h, float blur, float alpha
	) {
		active();
		// Opaque black is passed only to get past the alpha check. If the strategy returns false,
		// the code falls back to a mask or a plain rect below.
		if (blur > 0 && alpha > 0 && drawable(w, h, 0xFF000000) &&
				strategy.analyticShadow(poses.element(), clips.element(), new UiShadow(
					x, y, w, h, blur, alpha
				)))
			return;
		// Alpha is clamped to 0..1 and moved into the alpha byte of black: 0.5 gives
		// round(127.5)=128, so 0x80000000.
		int argb = Math.round(255 * Math.min(1, Math.max(0, alpha))) << 24;
		if (!drawable(w, h, argb)) return;
		// The blurred mask is grown by 2*blur on every side, so w=100 with blur=4 bakes a 116-wide
		// shape.
		if (blur <= 0) rect(x, y, w, h, argb);
		else mask(
			ShapeMask.Kind.SHADOW,
			x - 2 * blur,
			y - 2 * blur,
			w + 4 * blur,
			h + 4 * blur,
			blur,
			0,
			argb
		);
	}
	/** Draws a hue strip with the opacity clamped into the alpha byte of a white tint. */
	@Override public void hueStrip(float x, float y, float w, float h, int opacity) {
		// Opacity 300 becomes 255 (0xFFFFFFFF); -5 becomes 0, which drawable() then rejects as
		// fully transparent.
		int tint = Math.min(255, Math.max(0, opacity)) << 24 | 0xFFFFFF;
		mask(
			ShapeMask.Kind.HUE,
			x,
			y,
			w,
			h,
			Math.min(w, h) / 2,
			0,
			tint
		);
	}

	/**
	 * Longer of the lengths of the two transformed unit axes; masks and glyphs are produced at
	 * this scale so they match device resolution.
	 */
	private float scale() {
		UiSubmission.Pose pose = poses.element();
		return (float) Math.max(
			Math.hypot(pose.xx(), pose.yx()),
			Math.hypot(pose.xy(), pose.yy())
		);
	}

	private void mask(
		ShapeMask.Kind kind,
		float x,
		float y,
		float w,
		float h,
		float radius,
		float stroke,
		int tint
	) {
		if (!drawable(w, h, tint)) return;
		if (kind != ShapeMask.Kind.SHADOW) {
			// For a hue strip the analytic tint keeps the caller's alpha but takes its RGB from
			// Theme.accentAt(0), and the radius passed is 999 instead of the computed one.
			int analyticTint = kind == ShapeMask.Kind.HUE ?
				(tint & 0xFF000000) | (Theme.accentAt(0) & 0xFFFFFF) : tint;
			float analyticRadius = kind == ShapeMask.Kind.HUE ? 999 : radius;
			UiFill command = new UiFill(
				x,
				y,
				w,
				h,
				analyticRadius,
				analyticTint,
				kind == ShapeMask.Kind.HUE,
				kind == ShapeMask.Kind.RING,
				stroke
			);
			// If the command is not drawable or the strategy declines, control falls through to
			// the baked mask below.
			if (command.drawable() &&
					strategy.analyticFill(poses.element(), clips.element(), command))
				return;
		}
		// Radius is clamped to [0, half the shorter side]: w=40, h=10, radius 8 becomes 5.
		radius = Math.max(0, Math.min(Math.min(w, h) / 2, radius));
		// The mask is described by its kind, size, radius, stroke and current scale; mask::bake is
		// handed to resources as the way to produce its texture.
		ShapeMask mask = ShapeMask.of(kind, w, h, radius, stroke, scale());
		fullBlit(resources.texture(mask, mask::bake), x, y, w, h, tint);
	}

	@Override public String textFamily() {
		return resources.textFamily();
	}
	@Override public float textWidth(String face, float size, String text) {
		active();
		// Dispatch order matters: wordmark faces first, then native game-font faces, then AWT
		// fonts.
		if (UiResources.isWordmark(face))
			return resources.wordmarkWidth(face, size, text);
		if (nativeFace(face))
			return resources.gameWidth(gameText, size, text);
		return resources.textWidth(resources.font(face, size), text);
	}

	@Override public float lineHeight(String face, float size) {
		active();
		// A fixed reference height wins; native faces fall back to the font size; AWT fonts use
		// the line metrics of "Ag".
		float layoutHeight = referenceLineHeight(face, size);
		if (layoutHeight > 0) return layoutHeight;
		if (nativeFace(face)) return size;
		return resources.font(face, size).getLineMetrics("Ag", FontAtlas.CONTEXT).getHeight();
	}

	/**
	 * Returns 0 when there is no entry. Scaled faces grow proportionally: hud-mono at size 8 gives
	 * 12, tile-name at 16 gives 22.
	 */
	private static float referenceLineHeight(String face, float size) {
		if ("bold".equals(face) && size == 20) return 30;
		if ("medium".equals(face) && size == 14) return 21;
		if ("medium".equals(face) && size == 13) return 20;
		if ("mono".equals(face) && size == 12) return 18;
		if ("hud-mono".equals(face)) return size * 18 / 12;
		if ("tile-name".equals(face)) return size * 22 / 16;
		return 0;
	}

	@Override public void text(String face, float size, String text, float x, float y, int from, int to) {
		drawText(face, size, text, x, y, from, to, null, true);
	}

	@Override public void centeredTextY(
		String face, float size, String text, float x, float centerY, int argb
	) {
		if (UiResources.isWordmark(face)) {
			// Wordmarks skip drawText; the 1x1 size only tests canvas state, alpha and clip.
			if (drawable(1, 1, argb))
				resources.drawWordmark(glyphSink, face, size, text, x, centerY, scale(), argb);
		} else
			drawText(face, size, text, x, centerY, argb, argb, FontAtlas.InkSample.LABEL, true);
	}

	@Override public void centeredNumberY(
		String face, float size, String text, float x, float centerY, int argb
	) {
		drawText(face, size, text, x, centerY, argb, argb, FontAtlas.InkSample.NUMBER, true);
	}

	@Override public void text(
		String face,
		float size,
		String text,
		float x,
		float y,
		int from,
		int to,
		int shadow
	) {
		// Non-native faces use the interface's default handling. Native faces ignore the shadow
		// colour and only use whether its alpha is non-zero.
		if (!nativeFace(face))
			Canvas.super.text(face, size, text, x, y, from, to, shadow);
		else
			drawText(face, size, text, x, y, from, to, null, shadow >>> 24 != 0);
	}

	@Override public void centeredNumberY(
		String face,
		float size,
		String text,
		float x,
		float centerY,
		int argb,
		int shadow
	) {
		if (!nativeFace(face))
			Canvas.super.centeredNumberY(face, size, text, x, centerY, argb, shadow);
		else
			drawText(
				face,
				size,
				text,
				x,
				centerY,
				argb,
				argb,
				FontAtlas.InkSample.NUMBER,
				shadow >>> 24 != 0
			);
	}

	private void drawText(
		String face,
		float size,
		String text,
		float x,
		float y,
		int from,
		int to,
		FontAtlas.InkSample center,
		boolean nativeShadow
	) {
		// The colours are ORed, so text passes the alpha check if either colour has visible alpha.
		if (!drawable(1, 1, from | to) || text.isEmpty()) return;
		if (nativeFace(face)) {
			float factor = GameText.scale(size);
			float line = referenceLineHeight(face, size);
			// Without a centering mode the native text is vertically centred in max(reference
			// line, size); with one it is placed 4 scaled units above y.
			float top = center == null ?
				y + (Math.max(line, size) - 9 * factor) / 2 :
				y - 4 * factor;
			// Copy of x so the lambda below captures a fixed value.
			float origin = x;
			resources.drawGameText(gameText, size, text, (span, offset) -> {
				// Each span gets its own pose: shifted by its offset along the line and scaled by
				// factor, on top of the current transform; it is drawn with the from colour.
				UiSubmission.Pose pose = poses.element()
					.thenLocal(origin + offset, top, factor, factor, 0);
				strategy.nativeGui(
					pose,
					clips.element(),
					0,
					0,
					graphics -> gameText.draw(graphics, span, from, nativeShadow)
				);
			}, glyphSink, x, top, scale(), from, nativeShadow);
			return;
		}
		Font font = resources.font(face, size);
		float line = referenceLineHeight(face, size);
		// Pixel snapping applies only to faces with a reference height drawn at exactly unit
		// scale.
		boolean snap = line > 0 && scale() == 1;
		float baseline;
		if (center != null)
			baseline = y - resources.inkCenter(font, center);
		else {
			LineMetrics metrics = font.getLineMetrics("Ag", FontAtlas.CONTEXT);
			baseline = snap
				? Math.round(y) + Math.round(
					(
						line + (float)Math.ceil(metrics.getAscent()) - (float)Math.ceil(
							metrics.getDescent()
						)
					) / 2
				)
				: y + metrics.getAscent();
		}
		if (snap) x = Math.round(x);
		resources.drawText(glyphSink, font, text, x, baseline, scale(), from, to, snap);
	}

	private boolean nativeFace(String face) {
		// Native text needs a GameText; without one every face goes through AWT fonts.
		return gameText != null && resources.usesGameFont(face);
	}

	@Override public void image(String asset,float x,float y,float w,float h,int tint) {
		if (!drawable(w, h, tint)) return;
		// This one asset path is drawn through drawThemeAtom using only the width and pose; for
		// other assets, a missing texture is skipped without error.
		if (UiResources.THEME_ATOM.equals(asset)) {
			resources.drawThemeAtom(glyphSink, x, y, w, poses.element(), tint);
			return;
		}
		UiResources.Texture texture = resources.image(asset);
		if (texture != null) fullBlit(texture, x, y, w, h, tint);
	}
	/** Draws a BufferedImage through a thumbnail texture. */
	@Override public void thumbnail(BufferedImage image, float x, float y, float w, float h) {
		if (drawable(w, h, 0xFFFFFFFF))
			fullBlit(resources.thumbnail(image), x, y, w, h, 0xFFFFFFFF);
	}

	/** Draws a video frame and returns the callback that releases its texture. */
	@Override public Runnable videoFrame(
		BufferedImage image,
		float x,
		float y,
		float w,
		float h
	) {
		if (drawable(w, h, 0xFFFFFFFF))
			fullBlit(resources.video(image), x, y, w, h, 0xFFFFFFFF);
		// The release callback is returned even when nothing was drawn.
		return resources.releaseVideo;
	}

	/** Blits a region of a game-owned texture without tinting. */
	public void gameTexture(
		Object id, int tw, int th, int u, int v, int sw, int sh,
		float x, float y, float w, float h
	) {
		if (drawable(w, h, 0xFFFFFFFF))
			strategy.blit(poses.element(), clips.element(), id, tw, th, u, v, sw, sh, x, y, w, h, 0xFFFFFFFF);
	}

	private void glyphs(Object handle, int width, int height, GlyphBatch batch) {
		strategy.blitGlyphs(poses.element(), clips.element(), handle, width, height, batch);
	}

	private void fullBlit(UiResources.Texture t,float x,float y,float w,float h,int tint) {
		// Draws the whole texture, from (0,0) to its full width and height.
		blit(t, 0, 0, t.width(), t.height(), x, y, w, h, tint);
	}

	void blit(UiResources.Texture t,int u,int v,int sw,int sh,float x,float y,float w,float h,int tint) {
		strategy.blit(
			poses.element(),
			clips.element(),
			t.handle(),
			t.width(),
			t.height(),
			u,
			v,
			sw,
			sh,
			x,
			y,
			w,
			h,
			tint
		);
	}
}
