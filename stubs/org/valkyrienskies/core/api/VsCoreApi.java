// Stand-in for Valkyrien Skies: VsCoreApi, only the members the addon calls.
package org.valkyrienskies.core.api;

import org.valkyrienskies.core.api.attachment.AttachmentRegistration;

public interface VsCoreApi {
    <T> AttachmentRegistration.Builder<T> newAttachmentRegistrationBuilder(Class<T> type);

    <T> void registerAttachment(AttachmentRegistration<T> registration);
}
