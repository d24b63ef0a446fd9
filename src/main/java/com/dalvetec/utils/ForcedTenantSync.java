/*
 * Reloads one tenant through the shared sync singleton's loadTenantInfo and keeps the result; a
 * null result leaves the held tenant as it was. tenant must be set before sync is called.
 */
package com.dalvetec.utils;

import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;
import com.dalvetec.data.Tenant;

public class ForcedTenantSync {

    Tenant tenant = null;

    public final Tenant getTenant() {
        return tenant;
    }

    public final void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    public void sync(){

        LoggerI log = Log5jImp.getInstance();
        log.debug("  Tenant sync: " + tenant.getName());

        Tenant finalTenant = Five9Sync.getInstance().loadTenantInfo(tenant);
        if (finalTenant == null)
            return;

        this.tenant = finalTenant;
    }


}
