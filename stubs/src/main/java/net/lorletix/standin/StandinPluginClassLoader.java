// Stand-in for Paper's PluginClassLoader: the class loader of one plugin jar, whose parent holds the stand-in API;
// resources are looked up in the jar only, as Paper does.
package net.lorletix.standin;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

final class StandinPluginClassLoader extends URLClassLoader {

    static {
        ClassLoader.registerAsParallelCapable();
    }

    StandinPluginClassLoader(File jar, ClassLoader parent) throws MalformedURLException {
        super(new URL[] {jar.toURI().toURL()}, parent);
    }

    @Override
    public URL getResource(String name) {
        return findResource(name);
    }
}
