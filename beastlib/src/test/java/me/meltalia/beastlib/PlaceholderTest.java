/*
 * Checks that %beastlib_prefix% becomes the coloured prefix while unknown placeholders stay as
 * written.
 */
package me.meltalia.beastlib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class PlaceholderTest {

    @Test
    void prefixPlaceholderResolvesAndOthersStay() {
        Player p = TestServer.get().join("Holder", false);
        // "&" colour codes are turned into section-sign codes; %beastlib_unknown% stays because
        // onRequest returns null.
        assertEquals("\u00a77[\u00a74Beast\u00a7bLib\u00a77] hi %beastlib_unknown%",
                PlaceholderAPI.setPlaceholders(p, "%beastlib_prefix% hi %beastlib_unknown%"));
    }
}
