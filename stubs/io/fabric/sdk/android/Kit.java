// Stand-in for Fabric's Kit, which no registry here serves: a service that Fabric.with keeps.
package io.fabric.sdk.android;

public abstract class Kit {
}
