/*
 * Base class for policy payloads that adds a removal entry point, apply, and a fixed test of
 * whether a payload is enforceable.
 */
package app.policy;

import com.velvivel.mdm.VelvivelApplication;

import app.util.DeviceUtil;

import org.json.JSONObject;

public abstract class BasePayload extends PolicyPayload {

    public BasePayload() {
    }

    public BasePayload(JSONObject payloadInfo) {
        super(payloadInfo);
    }

    /**
     * On a television, enforceable payloads are skipped at install time in Profile.install, so
     * only their stored data is dropped. Every other payload is uninstalled.
     */
    public void apply() {
        if (DeviceUtil.isTelevision(VelvivelApplication.context) && this.isEnforceable())  {
            removePayload();
            return;
        }
        uninstall();
    }

    /**
     * Enforceable means the payload is an instance of one of the fourteen listed classes or a
     * subclass of one. Profile.install does not install these on a television but still saves
     * them. The method is final, so subclasses cannot change the set.
     */
    public final boolean isEnforceable() {
        return (this instanceof AdvancedRestrictionPayload) || (this instanceof ApnPolicy) || (this instanceof AppPermissionPolicy) ||
                (this instanceof ApplicationsPolicy) || (this instanceof CertificatePolicy) || (this instanceof BootAnimationPolicy) ||
                (this instanceof EmailPolicy) || (this instanceof ExchangeProfile) || (this instanceof PasscodePolicy) ||
                (this instanceof ScreensaverPolicy) || (this instanceof WorkPasscodePolicy) || (this instanceof DomainFilterPolicy)
                || (this instanceof GlobalProxyPolicy) || (this instanceof VpnPolicy2);
    }
}
