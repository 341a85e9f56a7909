/*
 * Builds the registration event: license, JRebel and IDE fields first, then the shared JVM/OS
 * fields, with the licensee's e-mail as the message id.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

public class RegisterMessage extends ReportMessage {
    
    public RegisterMessage(Licensing.SDKLicenseInfo info, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
        super("register", MessageType.Register, info, userMetadata, jRebelMetadata);
    }

    @Override
    protected ValueCollection loadValues() {
        return ValueCollection.merge(registerValues(), systemPropertyValues());
    }

    private ValueCollection registerValues() {
        ValueCollection values = new ValueCollection();
        // Goes through getId, so a license without an e-mail makes loading the properties fail
        // with NoEmailException.
        values.add("email", getId());
        // A missing uid is sent as the literal "UNKNOWN" rather than null.
        values.add("uid", info.getUid() != null ? info.getUid() : "UNKNOWN");
        values.add("guid", info.getGuid());
        values.add("jrebel-version", jRebelMetadata.version);
        values.add("ide", userMetadata.ide);
        values.add("ide-product", userMetadata.ideProduct);
        values.add("ide-version", userMetadata.ideVersion);
        values.add("ide-plugin-version", userMetadata.idePluginVersion);
        values.add("user-name", userMetadata.rebelUser);
        return values;
    }

    /**
     * Replaces the GUID-based id with the e-mail; callers must be ready for NoEmailException when
     * the license has none.
     */
    @Override
    public String getId() {
        if (info.getEMail() != null) {
            return info.getEMail();
        } else {
            throw new NoEmailException();
        }
    }
}
