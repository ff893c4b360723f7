package me.meltalia.beastlib.api;

import me.meltalia.beastlib.api.yaml.YamlFileService;
import me.meltalia.beastlib.lib.boostedyaml.YamlDocument;
import me.meltalia.beastlib.utils.BUtils;

public interface BeastLibAPI {

    YamlDocument getMessages();

    BUtils getUtils();

    /**
     * Every implementer returns the same shared singleton service.
     */
    default YamlFileService getYamlFiles(){
        return YamlFileService.getInstance();
    }

}
