/* Stand-in for the aion framework's runtime types. */
package com.company.aion.kernel;

public enum RuntimeType {
    PROTOTYPE,
    PRODUCTION
}
