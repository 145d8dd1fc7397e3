/* Stand-in for Fabric's Kit base class (a reporting module handed to Fabric.with). */
package io.fabric.sdk.android;

public abstract class Kit {
}
