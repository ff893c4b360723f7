/*
 * Immutable description of one product for update checking, put together through a fluent Builder
 * whose raw values are normalized only when build() runs. Text values are trimmed, and blank text
 * counts as absent. A blank product key makes the build throw, while the display texts fall back
 * to defaults derived from other fields. Premium feature keys are stored trimmed and lowercased in
 * insertion order, so lookups through isPremiumFeature ignore case. Whether a free or premium
 * channel exists is derived from the free project value and the premium resource id, not stored.
 */
package me.meltalia.beastlib.api.update;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public final class UpdateProductProfile {
    private final String productKey;
    private final String displayName;
    private final String messagePrefix;
    private final String freeProjectSlugOrId;
    private final String freeDownloadUrl;
    private final String freeDisplayName;
    private final Integer premiumResourceId;
    private final String premiumDownloadUrl;
    private final String premiumDisplayName;
    /**
     * Holds trimmed, lowercased keys in the order they were first added; the set is unmodifiable,
     * so getPremiumFeatureKeys cannot be used to change it.
     */
    private final Set<String> premiumFeatureKeys;
    private final String adminPermission;
    private final String adminJoinConfigPath;
    private final String premiumMarkerFieldName;
    /**
     * The tick and millisecond values below are copied from the builder without any range check,
     * so zero or negative values are kept as given.
     */
    private final long startupDelayTicks;
    private final long freeStartupMessageDelayTicks;
    private final long recheckTicks;
    private final long joinCooldownMillis;

    /**
     * The order of assignments matters: displayName falls back to the already validated
     * productKey, and messagePrefix and premiumDisplayName both embed displayName, so displayName
     * must be set before them. For example, productKey " beast " with no other text gives
     * displayName "beast", prefix "&7[beast&7]" and premium name "beast Plus".
     */
    private UpdateProductProfile(Builder builder) {
        this.productKey = requireText(builder.productKey, "productKey");
        this.displayName = textOr(builder.displayName, this.productKey);
        this.messagePrefix = textOr(builder.messagePrefix, "&7[" + this.displayName + "&7]");
        this.freeProjectSlugOrId = trimToNull(builder.freeProjectSlugOrId);
        this.freeDownloadUrl = trimToNull(builder.freeDownloadUrl);
        this.freeDisplayName = textOr(builder.freeDisplayName, "FREE");
        // Stored unvalidated; hasPremiumChannel is what rejects null, zero or negative ids.
        this.premiumResourceId = builder.premiumResourceId;
        this.premiumDownloadUrl = trimToNull(builder.premiumDownloadUrl);
        this.premiumDisplayName = textOr(builder.premiumDisplayName, this.displayName + " Plus");
        // Copies the builder's set, so features added to the same Builder after build() do not
        // reach this profile.
        this.premiumFeatureKeys = Collections.unmodifiableSet(new LinkedHashSet<>(builder.premiumFeatureKeys));
        this.adminPermission = trimToNull(builder.adminPermission);
        this.adminJoinConfigPath = trimToNull(builder.adminJoinConfigPath);
        this.premiumMarkerFieldName = trimToNull(builder.premiumMarkerFieldName);
        this.startupDelayTicks = builder.startupDelayTicks;
        this.freeStartupMessageDelayTicks = builder.freeStartupMessageDelayTicks;
        this.recheckTicks = builder.recheckTicks;
        this.joinCooldownMillis = builder.joinCooldownMillis;
    }

    public static Builder builder(String productKey) {
        return new Builder(productKey);
    }

    public String getProductKey() {
        return this.productKey;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getMessagePrefix() {
        return this.messagePrefix;
    }

    public String getFreeProjectSlugOrId() {
        return this.freeProjectSlugOrId;
    }

    public String getFreeDownloadUrl() {
        return this.freeDownloadUrl;
    }

    public String getFreeDisplayName() {
        return this.freeDisplayName;
    }

    public Integer getPremiumResourceId() {
        return this.premiumResourceId;
    }

    public String getPremiumDownloadUrl() {
        return this.premiumDownloadUrl;
    }

    public String getPremiumDisplayName() {
        return this.premiumDisplayName;
    }

    public Set<String> getPremiumFeatureKeys() {
        return this.premiumFeatureKeys;
    }

    /**
     * Normalizes the key the same way the builder does, so " Fly " matches a key registered as
     * "FLY"; null or blank input returns false.
     */
    public boolean isPremiumFeature(String featureKey) {
        String normalized = normalizeFeatureKey(featureKey);
        return normalized != null && this.premiumFeatureKeys.contains(normalized);
    }

    public String getAdminPermission() {
        return this.adminPermission;
    }

    public String getAdminJoinConfigPath() {
        return this.adminJoinConfigPath;
    }

    public String getPremiumMarkerFieldName() {
        return this.premiumMarkerFieldName;
    }

    public long getStartupDelayTicks() {
        return this.startupDelayTicks;
    }

    public long getFreeStartupMessageDelayTicks() {
        return this.freeStartupMessageDelayTicks;
    }

    public long getRecheckTicks() {
        return this.recheckTicks;
    }

    public long getJoinCooldownMillis() {
        return this.joinCooldownMillis;
    }

    /**
     * True whenever a non-blank project slug or id was given; the free download URL plays no part
     * in this.
     */
    public boolean hasFreeChannel() {
        return this.freeProjectSlugOrId != null;
    }

    /**
     * The null check guards against unboxing a null id, and ids of zero or below count as no
     * channel, so premiumResource(0) leaves this false.
     */
    public boolean hasPremiumChannel() {
        return this.premiumResourceId != null && this.premiumResourceId > 0;
    }

    /**
     * Throws IllegalArgumentException naming the field when the value is null, empty or
     * whitespace-only; otherwise returns it trimmed.
     */
    private static String requireText(String value, String field) {
        String text = trimToNull(value);
        if (text == null) {
            throw new IllegalArgumentException(field + " cannot be empty");
        }
        return text;
    }

    /**
     * Returns the fallback untouched when the value is null or blank, and the trimmed value
     * otherwise.
     */
    private static String textOr(String value, String fallback) {
        String text = trimToNull(value);
        return text == null ? fallback : text;
    }

    /**
     * Collapses null, empty and whitespace-only input into null, so every optional text field has
     * a single absent state.
     */
    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Uses Locale.ENGLISH so lowercasing does not depend on the server's default locale, where a
     * Turkish locale would turn "I" into a dotless i.
     */
    private static String normalizeFeatureKey(String featureKey) {
        String normalized = trimToNull(featureKey);
        if (normalized == null) {
            return null;
        }
        return normalized.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Mutable staging area that checks nothing until build(), so a blank product key only fails
     * there. One Builder can be built more than once, and each profile gets its own copy of the
     * feature set.
     */
    public static final class Builder {
        private final String productKey;
        private String displayName;
        private String messagePrefix;
        private String freeProjectSlugOrId;
        private String freeDownloadUrl;
        private String freeDisplayName;
        private Integer premiumResourceId;
        private String premiumDownloadUrl;
        private String premiumDisplayName;
        private final Set<String> premiumFeatureKeys = new LinkedHashSet<>();
        private String adminPermission;
        private String adminJoinConfigPath;
        private String premiumMarkerFieldName;
        /**
         * Defaults, at the standard 20 ticks per second: 60 ticks is 3 seconds, 12000 ticks is 10
         * minutes, and 10000 milliseconds is 10 seconds.
         */
        private long startupDelayTicks = 60L;
        private long freeStartupMessageDelayTicks = 1L;
        private long recheckTicks = 12000L;
        private long joinCooldownMillis = 10000L;

        private Builder(String productKey) {
            this.productKey = productKey;
        }

        public Builder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder messagePrefix(String messagePrefix) {
            this.messagePrefix = messagePrefix;
            return this;
        }

        public Builder freeProject(String freeProjectSlugOrId) {
            this.freeProjectSlugOrId = freeProjectSlugOrId;
            return this;
        }

        public Builder freeDownloadUrl(String freeDownloadUrl) {
            this.freeDownloadUrl = freeDownloadUrl;
            return this;
        }

        public Builder freeDisplayName(String freeDisplayName) {
            this.freeDisplayName = freeDisplayName;
            return this;
        }

        /**
         * Accepts any int, including zero or negative values, which the built profile then treats
         * as having no premium channel.
         */
        public Builder premiumResource(int premiumResourceId) {
            this.premiumResourceId = premiumResourceId;
            return this;
        }

        public Builder premiumDownloadUrl(String premiumDownloadUrl) {
            this.premiumDownloadUrl = premiumDownloadUrl;
            return this;
        }

        public Builder premiumDisplayName(String premiumDisplayName) {
            this.premiumDisplayName = premiumDisplayName;
            return this;
        }

        /**
         * Null or blank keys are silently dropped, and keys that differ only in case or
         * surrounding spaces collapse into a single entry.
         */
        public Builder premiumFeature(String featureKey) {
            String normalized = normalizeFeatureKey(featureKey);
            if (normalized != null) {
                this.premiumFeatureKeys.add(normalized);
            }
            return this;
        }

        /**
         * A null array is ignored, and null elements inside it are skipped by premiumFeature.
         */
        public Builder premiumFeatures(String... featureKeys) {
            if (featureKeys == null) {
                return this;
            }
            for (String featureKey : featureKeys) {
                premiumFeature(featureKey);
            }
            return this;
        }

        /**
         * A null collection is ignored, and null elements are skipped by premiumFeature.
         */
        public Builder premiumFeatures(Collection<String> featureKeys) {
            if (featureKeys == null) {
                return this;
            }
            for (String featureKey : featureKeys) {
                premiumFeature(featureKey);
            }
            return this;
        }

        public Builder adminPermission(String adminPermission) {
            this.adminPermission = adminPermission;
            return this;
        }

        public Builder adminJoinConfigPath(String adminJoinConfigPath) {
            this.adminJoinConfigPath = adminJoinConfigPath;
            return this;
        }

        public Builder premiumMarkerFieldName(String premiumMarkerFieldName) {
            this.premiumMarkerFieldName = premiumMarkerFieldName;
            return this;
        }

        public Builder startupDelayTicks(long startupDelayTicks) {
            this.startupDelayTicks = startupDelayTicks;
            return this;
        }

        public Builder freeStartupMessageDelayTicks(long freeStartupMessageDelayTicks) {
            this.freeStartupMessageDelayTicks = freeStartupMessageDelayTicks;
            return this;
        }

        public Builder recheckTicks(long recheckTicks) {
            this.recheckTicks = recheckTicks;
            return this;
        }

        public Builder joinCooldownMillis(long joinCooldownMillis) {
            this.joinCooldownMillis = joinCooldownMillis;
            return this;
        }

        /**
         * Throws IllegalArgumentException when the product key is null or blank; all other values
         * are normalized rather than rejected.
         */
        public UpdateProductProfile build() {
            return new UpdateProductProfile(this);
        }
    }
}
