/*
 * Gson fills fields by their exact names, so these capitalized names must match the asset's keys;
 * a missing key leaves its field null.
 */
package com.appyet.metadata;

import java.util.List;

/** The bundled metadata asset (assets/metadata.json), read with Gson. */
public class Metadata {
    public MetadataSetting MetadataSetting;
    public MetadataTheme MetadataTheme;
    public List<MetadataModule> MetadataModules;
    public List<MetadataModuleFeed> MetadataModuleFeeds;
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls;
}
