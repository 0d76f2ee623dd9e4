// Stand-in for Valkyrien Skies: AttachmentRegistration, a registered ship attachment type and its builder.
package org.valkyrienskies.core.api.attachment;

public record AttachmentRegistration<T>(Class<T> type, String key) {

    public static final class Builder<T> {
        private final Class<T> type;
        private String key;

        public Builder(Class<T> type) {
            this.type = type;
            this.key = type.getName();
        }

        public Builder<T> key(String key) {
            this.key = key;
            return this;
        }

        /**
         * No effect here; in Valkyrien Skies it keeps the attachment from being saved with the
         * ship.
         */
        public Builder<T> useTransientSerializer() {
            return this;
        }

        public AttachmentRegistration<T> build() {
            return new AttachmentRegistration<>(type, key);
        }
    }
}
