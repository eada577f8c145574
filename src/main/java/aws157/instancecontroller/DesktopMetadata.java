/*
 * Supplies fixed instance metadata for running off a cloud host. The DNS name and IP given to the
 * constructor are returned as they are. User data is built once in the constructor, marking the
 * node as master and not slave, with an empty presigned URL list. The other lookups return
 * constants.
 */
package aws157.instancecontroller;

import aws157.instancecontroller.client.UserData;
import aws157.instancecontroller.util.Ec2Metadata;

import com.google.common.collect.Lists;

/**
 * Desktop (non-cloud) implementation of {@link aws157.instancecontroller.util.Ec2Metadata}.
 */
public class DesktopMetadata extends Ec2Metadata {

    private String privateDnsName;
    private String privateIp;
    private UserData userData;

    public DesktopMetadata(String privateDnsName, String privateIp) {
        this.userData = new UserData();
        this.privateDnsName = privateDnsName;
        this.privateIp = privateIp;
        // Run the instance controller as a master on the desktop
        this.userData.isMaster = true;
        this.userData.isSlave = false;
        // Starts the list empty rather than leaving it unset.
        this.userData.serializedKeyStoreContainerPresigneUrl = Lists.newArrayList();
    }

    @Override
    public boolean hasInstanceProfile() {
        return true;
    }

    @Override
    public String getInstanceId() {
        return "desktop-instance";
    }

    @Override
    public String getPrivateDnsName() {
        return this.privateDnsName;
    }

    @Override
    public String getPrivateIp() {
        return this.privateIp;
    }

    @Override
    public UserData getUserData() {
        // Returns the same object every call, so a caller's changes show up in later calls.
        return this.userData;
    }

    @Override
    public String getInstanceArchitecture() {
        return "i686";
    }

    @Override
    public String getAvailabilityZone() {
        return "us-east-1a";
    }
}
