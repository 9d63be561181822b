package com.jalvotec.android.sdk.model;

import com.jalvotec.android.ScioApi;

import java.util.List;

/**
 * Representation of a Consumer Physics model
 */
@ScioApi
public class ScioCPModel extends ScioModel{

    private List<String> scioVersions;

    /**
     * The collection name is always null for these models, so getCollectionName() returns null.
     */
    public ScioCPModel(String id, String name, ScioModel.Type type, int requiredScans,
                       int storedScans,
                       boolean isLowConfidence, boolean isUnknownMaterial, List<String> scioVersions) {
        super(id, name, type, requiredScans, storedScans, null, isLowConfidence, isUnknownMaterial);
        // The list is kept as given; later changes by the caller show through getScioVersions().
        this.scioVersions = scioVersions;
    }

    /**
     * @return A list of scio versions that support this model
     */
    @ScioApi
    public List<String> getScioVersions() {
        return scioVersions;
    }
}
