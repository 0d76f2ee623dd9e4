// Stand-in for Valkyrien Skies: VsApiImpl, the API object that registers ship attachment types.
package org.valkyrienskies.mod.api_impl.events;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.valkyrienskies.core.api.VsCoreApi;
import org.valkyrienskies.core.api.attachment.AttachmentRegistration;

public final class VsApiImpl implements VsCoreApi {
    private final Map<Class<?>, AttachmentRegistration<?>> attachments = new ConcurrentHashMap<>();

    @Override
    public <T> AttachmentRegistration.Builder<T> newAttachmentRegistrationBuilder(Class<T> type) {
        return new AttachmentRegistration.Builder<>(type);
    }

    @Override
    public <T> void registerAttachment(AttachmentRegistration<T> registration) {
        for (AttachmentRegistration<?> existing : attachments.values()) {
            if (existing.key().equals(registration.key()) && existing.type() != registration.type()) {
                throw new IllegalArgumentException("Attachment key " + registration.key() + " is already registered");
            }
        }
        attachments.put(registration.type(), registration);
    }

    public boolean isRegistered(Class<?> type) {
        return attachments.containsKey(type);
    }
}
