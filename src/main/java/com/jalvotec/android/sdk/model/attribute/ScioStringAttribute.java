/*
 * Holds text as a ScioAttribute tied to an id, and reports STRING as its type so callers can
 * branch on it without checking the class.
 */
package com.jalvotec.android.sdk.model.attribute;

import com.jalvotec.android.ScioApi;

@ScioApi
public class ScioStringAttribute extends ScioAttribute<String> {


    @ScioApi
    public ScioStringAttribute(String id) {
        super(id);
    }


    @ScioApi
    public ScioStringAttribute(String id, String value) {
        super(id);
        // The one-argument constructor never calls setValue, so only this constructor sets a value
        // at creation.
        setValue(value);
    }

    @Override
    @ScioApi
    public ScioAttribute.AttributeType getAttributeType() {
        return AttributeType.STRING;
    }
}
