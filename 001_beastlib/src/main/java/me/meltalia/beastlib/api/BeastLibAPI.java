package me.meltalia.beastlib.api;

import me.meltalia.beastlib.lib.boostedyaml.YamlDocument;
import me.meltalia.beastlib.utils.BUtils;

/**
 * BUtils requires its plugin to provide both of these: the messages document and the utility
 * instance.
 */
public interface BeastLibAPI {

    YamlDocument getMessages();

    BUtils getUtils();
}
