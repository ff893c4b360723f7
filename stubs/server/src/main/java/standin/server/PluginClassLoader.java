// Stand-in for the server: class loader of one plug-in (parent first, then its own URLs, then the other plug-ins).
package standin.server;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;

public class PluginClassLoader extends URLClassLoader {
    static { registerAsParallelCapable(); }

    private final Collection<PluginClassLoader> loaders;

    public PluginClassLoader(String name, URL[] urls, ClassLoader parent, Collection<PluginClassLoader> loaders) {
        super(name, urls, parent);
        this.loaders = loaders;
    }

    /** Public, so a library manager can add jars at run time. */
    @Override public void addURL(URL url) { super.addURL(url); }

    @Override protected Class<?> findClass(String name) throws ClassNotFoundException {
        try {
            return super.findClass(name);
        } catch (ClassNotFoundException e) {
            for (PluginClassLoader other : loaders) {
                if (other == this) continue;
                Class<?> c = other.findOwnClass(name);
                if (c != null) return c;
            }
            throw e;
        }
    }

    /** Looks only at this loader's own URLs. */
    Class<?> findOwnClass(String name) {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c != null) return c;
            try {
                return super.findClass(name);
            } catch (ClassNotFoundException | LinkageError e) {
                return null;
            }
        }
    }
}
