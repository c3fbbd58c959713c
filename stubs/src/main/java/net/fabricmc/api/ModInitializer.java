// Stand-in for Fabric Loader's ModInitializer: the `main` entrypoint a Fabric mod implements.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
