/*
 * Runs linear searches over the metadata module list, returning the first module whose Guid or
 * Type equals the argument, or null.
 */
package com.appyet.context;

import com.appyet.metadata.MetadataModule;

/** Looks up the bundled metadata's modules. */
public class ModuleManager {
    public final ApplicationContext context;

    public ModuleManager(ApplicationContext context) {
        this.context = context;
    }

    public MetadataModule getModuleByGuid(String guid) {
        for (MetadataModule module : context.metadata.MetadataModules) {
            if (module.Guid.equals(guid))
                return module;
        }
        return null;
    }

    /**
     * The match is case-sensitive and first-only: with two modules of one type, the earlier one in
     * the list is returned. isExploreAvailable depends on the exact text "Explore".
     */
    public MetadataModule getModuleByType(String type) {
        for (MetadataModule module : context.metadata.MetadataModules) {
            if (module.Type.equals(type))
                return module;
        }
        return null;
    }

    public boolean isExploreAvailable() {
        return getModuleByType("Explore") != null;
    }
}
