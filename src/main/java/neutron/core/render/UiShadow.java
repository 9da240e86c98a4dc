/*
 * The analytic drop-shadow command UiCanvas offers before it falls back to a baked shadow mask: a
 * box in local layout units, a blur radius greater than 0 and an alpha of black in (0, 1].
 */
package neutron.core.render;

/** A blurred black shadow under a box. */
public record UiShadow(float x, float y, float w, float h, float blur, float alpha) {
}
