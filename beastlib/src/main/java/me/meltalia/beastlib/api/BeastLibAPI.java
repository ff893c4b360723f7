/*
 * Interface through which the library's features are reached. Implementers supply the messages
 * document and the utilities. The YAML file service and the update service come from shared static
 * accessors, so each call returns whatever those accessors currently hold.
 */
package me.meltalia.beastlib.api;

import me.meltalia.beastlib.api.update.UpdateService;
import me.meltalia.beastlib.api.update.UpdateServices;
import me.meltalia.beastlib.api.yaml.YamlFileService;
import me.meltalia.beastlib.lib.boostedyaml.YamlDocument;
import me.meltalia.beastlib.utils.BUtils;

public interface BeastLibAPI {
    YamlDocument getMessages();

    BUtils getUtils();

    default YamlFileService getYamlFiles() {
        return YamlFileService.getInstance();
    }

    default UpdateService getUpdateService() {
        return UpdateServices.get();
    }
}
