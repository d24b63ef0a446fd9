/*
 * Sets the shared Five9Sync singleton's database login, then checks ForcedTenantSync. A known name
 * ends with domain 100 and partition 10, and an unknown one keeps the very object given.
 */
package com.dalvetec.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.dalvetec.PlatformDb;
import com.dalvetec.data.Tenant;

import org.junit.jupiter.api.Test;

class ForcedTenantSyncTest {

    @Test
    void reloadsAKnownTenantAndKeepsAnUnknownOne() throws Exception {
        PlatformDb.load();
        // The singleton is process-wide, so these values stay set for any later test in the same
        // JVM.
        Five9Sync.getInstance().main_db_dsn = PlatformDb.DSN;
        Five9Sync.getInstance().main_db_user = PlatformDb.USER;
        Five9Sync.getInstance().main_db_password = PlatformDb.PASSWORD;
        ForcedTenantSync forced = new ForcedTenantSync();

        Tenant known = new Tenant();
        known.setName("acme");
        forced.setTenant(known);
        forced.sync();
        assertEquals(100, forced.getTenant().getDomain_id());
        assertEquals(10, forced.getTenant().getPartition_id());

        Tenant unknown = new Tenant();
        unknown.setName("nobody");
        forced.setTenant(unknown);
        forced.sync();
        assertSame(unknown, forced.getTenant());
    }
}
