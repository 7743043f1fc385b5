// Stand-in for the host's metadata service.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entity) {
        return new MainEntityType(entity);
    }
}
