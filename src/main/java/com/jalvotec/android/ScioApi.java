package com.jalvotec.android;

import java.lang.annotation.Documented;

/**
 * Marks the classes and members that make up the SDK's public API.
 */
@Documented
public @interface ScioApi {
}
