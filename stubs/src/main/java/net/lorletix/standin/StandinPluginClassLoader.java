// Stand-in for Paper's PluginClassLoader: the class loader of one plugin jar, whose parent holds the stand-in API;
// resources are looked up in the jar only, as Paper does. A class found neither in the host nor in the jar is
// looked up in the other loaded plugins' jars, as Paper does, so a plugin reaches the API of the plugins it uses.
package net.lorletix.standin;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;

final class StandinPluginClassLoader extends URLClassLoader {

    static {
        ClassLoader.registerAsParallelCapable();
    }

    private final Collection<StandinPluginClassLoader> loaders;

    StandinPluginClassLoader(File jar, ClassLoader parent, Collection<StandinPluginClassLoader> loaders) throws MalformedURLException {
        super(new URL[] {jar.toURI().toURL()}, parent);
        this.loaders = loaders;
    }

    @Override
    public URL getResource(String name) {
        return findResource(name);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        try {
            return findOwnClass(name);
        } catch (ClassNotFoundException e) {
            for (StandinPluginClassLoader other : loaders) {
                if (other != this) {
                    try {
                        return other.findOwnClass(name);
                    } catch (ClassNotFoundException notThere) {
                        // try the next plugin
                    }
                }
            }
            throw e;
        }
    }

    /** A class of this loader's own jar, defined once. */
    private Class<?> findOwnClass(String name) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            return loaded != null ? loaded : super.findClass(name);
        }
    }
}
