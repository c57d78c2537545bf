// Stand-in for ShadowEssentials' net.lorletix.essentials.api.suite.SuiteRegistry: records which suite plugins announced
// themselves, with what they announced.
package net.lorletix.essentials.api.suite;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SuiteRegistry {

    private final List<PluginInfo> announced = new CopyOnWriteArrayList<>();

    public void announce(PluginInfo info) {
        announced.add(info);
    }

    /** Every announcement received, in order. */
    public List<PluginInfo> announced() {
        return announced;
    }

    /** What a suite plugin tells the hub about itself. */
    public static final class PluginInfo {

        private final String id;
        private final String displayName;
        private final String version;
        private final int apiVersion;

        private PluginInfo(Builder builder) {
            this.id = builder.id;
            this.displayName = builder.displayName;
            this.version = builder.version;
            this.apiVersion = builder.apiVersion;
        }

        public static Builder builder(String id) {
            return new Builder(id);
        }

        @Override
        public String toString() {
            return id + " \"" + displayName + "\" version " + version + " api " + apiVersion;
        }

        public static final class Builder {

            private final String id;
            private String displayName;
            private String version;
            private int apiVersion;

            private Builder(String id) {
                this.id = id;
                this.displayName = id;
            }

            public Builder displayName(String displayName) {
                this.displayName = displayName;
                return this;
            }

            public Builder version(String version) {
                this.version = version;
                return this;
            }

            public Builder apiVersion(int apiVersion) {
                this.apiVersion = apiVersion;
                return this;
            }

            public PluginInfo build() {
                return new PluginInfo(this);
            }
        }
    }
}
