/*
 * Shows the Neutron badge beside the names of players who announced themselves to the badge
 * service.
 */
package neutron.spi.port;

import java.util.Set;

public interface PlayerBadges {
    /** The local player's id, as other players' games name it. */
    String localPlayer();

    /** Shows badges for these player ids; null shows none. */
    void setBadged(Set<String> players);
}
