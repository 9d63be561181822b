/*
 * Holds a date-and-time value as a ScioAttribute tied to an id, and reports DATE_TIME so callers
 * can tell it apart from the numeric and string variants.
 */
package com.jalvotec.android.sdk.model.attribute;

import com.jalvotec.android.ScioApi;

import java.util.Date;

@ScioApi
public class ScioDatetimeAttribute extends ScioAttribute<Date> {

    @ScioApi
    public ScioDatetimeAttribute(String id) {
        super(id);
    }


    @ScioApi
    public ScioDatetimeAttribute(String id, Date value) {
        super(id);
        // The value is stored through setValue after super(id), so whatever the inherited setter
        // does also applies here.
        setValue(value);
    }

    @Override
    @ScioApi
    public ScioAttribute.AttributeType getAttributeType() {
        return AttributeType.DATE_TIME;
    }
}
