/*
 * Runs Five9AlexSync.main on freshly loaded databases while a WriterAppender on the log4j root
 * logger captures all output as text. It then checks the log for an incremental pass over the
 * tracked tenant, a full pass over the untracked one and nothing from the non-qualifying tenant.
 * It also checks that no exception was logged and which tracking rows had their ts set to 0.
 */
package com.dalvetec.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvetec.PlatformDb;

import java.io.StringWriter;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;

class Five9AlexSyncTest {

    @Test
    void logsFullAndIncrementalSyncAndMarksTheReadRows() throws Exception {
        PlatformDb.load();
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        Logger.getRootLogger().addAppender(appender);
        try {
            Five9AlexSync.main(new String[] {PlatformDb.DSN, PlatformDb.USER, PlatformDb.PASSWORD});
        } finally {
            // The appender is removed in finally, even when main throws, so later tests in the
            // same JVM do not keep writing into this buffer.
            Logger.getRootLogger().removeAppender(appender);
        }
        String out = log.toString();

        assertTrue(out.contains("user_cust is in scc_tracking, performing incremental sync"));
        assertTrue(out.contains("email: jsmith@acme.example"));
        assertTrue(out.contains("max_chats: 3"));
        assertTrue(out.contains("max_social: 1"));
        assertTrue(out.contains("user_cust is NOT tracked in scc_tracking, performing full sync"));
        assertTrue(out.contains("email: gsmith@globex.example"));
        assertTrue(out.contains("itemid=7, status=0, modificationtime=103, tablename=custom_resource"));
        assertTrue(out.contains("FROM user_group_users_scc_tracking"));
        assertFalse(out.contains("initech"));
        assertFalse(out.contains("Exception"));

        // the incremental tenant's user_cust rows were read: ts=0; other rows are untouched
        assertEquals(List.of("1001,0", "1003,0"), PlatformDb.rows(
                "SELECT object_fk, ts FROM platform_tenant.scc_tracking WHERE table_fk = 1 ORDER BY object_fk"));
        // The custom_resource row keeps its ts of 103, which shows that only user_cust rows were
        // marked as read.
        assertEquals(List.of("103"), PlatformDb.rows("SELECT ts FROM platform_tenant.scc_tracking WHERE table_fk = 2"));
    }
}
