package com.alvovan.lib.repository.model;

import java.io.File;
import java.util.Map;

import xmlwise.Plist;
import xmlwise.XmlParseException;

/**
 * What the store knows of a game. A game that came from or went to the store has a
 * {@code metaInfo.plist} in its folder holding its store key.
 */
public class GameMetaInfo {

    public static final String META_INFO_FILE = "metaInfo.plist";

    /**
     * The game's key in the store; null for a game that is not in the store.
     */
    public String storePk;

    @SuppressWarnings("unchecked")
    static GameMetaInfo loadFromFolder(String path) {
        GameMetaInfo metaInfo = new GameMetaInfo();
        File file = new File(path, META_INFO_FILE);
        if (file.exists()) {
            try {
                Map<String, Object> plist = (Map<String, Object>) Plist.loadObject(file);
                metaInfo.storePk = (String) plist.get("storePk");
            } catch (XmlParseException e) {
                e.printStackTrace();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
        return metaInfo;
    }
}
