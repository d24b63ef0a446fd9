package com.dalvetec.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvetec.PlatformDb;
import com.dalvetec.utils.Five9Sync;
import com.dalvetec.utils.Keys;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Five9Sync's pass over the stand-in databases, against a local SCC server that records each
 * post as "path body".
 */
class TenantSyncTest {

    private HttpServer server;
    private final List<String> posts = new CopyOnWriteArrayList<>();
    private volatile int status = 200;
    /** Run by the server before it answers a post whose path ends with this. */
    private volatile String hookPath = "";
    private volatile String hookSql = null;

    @BeforeEach
    void start() throws Exception {
        PlatformDb.load();
        Keys.MAIN_FILE_SYS = null;
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            posts.add(path + " " + (body.startsWith("{") ? body : URLDecoder.decode(body, StandardCharsets.UTF_8)));
            try {
                if (hookSql != null && path.endsWith(hookPath)) {
                    PlatformDb.execute(hookSql);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private void runSync(String... fileSystemRoot) {
        List<String> args = new ArrayList<>(List.of(PlatformDb.DSN, PlatformDb.USER, PlatformDb.PASSWORD,
                "http://localhost:" + server.getAddress().getPort()));
        args.addAll(List.of(fileSystemRoot));
        Five9Sync.main(args.toArray(new String[0]));
    }

    /** Whether tenant acme's path got a post holding all these parts. */
    private boolean posted(String path, String... parts) {
        return posts.stream().anyMatch(post -> post.startsWith("/tenants/acme/" + path + " ")
                && Arrays.stream(parts).allMatch(post::contains));
    }

    /** The rows left in the tracking tables: table, object and ts. */
    private List<String> tracked() throws Exception {
        return PlatformDb.rows("SELECT table_fk, object_fk, ts FROM platform_tenant.scc_tracking"
                + " UNION ALL SELECT 'ugu', user_group_fk, ts FROM platform_tenant.user_group_users_scc_tracking"
                + " UNION ALL SELECT 'upg', user_profile_fk, ts FROM platform_tenant.user_profile_user_groups_scc_tracking"
                + " ORDER BY 1, 2");
    }

    @Test
    void everyTrackedChangeIsPostedAndLeavesItsTable() throws Exception {
        runSync("https://files.example/");

        // user_cust: added/updated, with its own settings, and deleted
        assertTrue(posted("users_five9", "email=jsmith@acme.example&externalId=jsmith&role=3&five9Id=1001&fname=John",
                "max_social=1&max_emails=2&max_chats=3&max_cases=4&acd_social=1&acd_email=1&acd_chat=2&acd_case=2",
                "social_enabled=1&email_enabled=0&chat_enabled=1&case_enabled=0", "timeZone=Europe/Madrid"));
        assertTrue(posted("users_five9", "five9id=1003&delete=1"));
        // custom_resource: the resource's user, with the avatar's URL
        assertTrue(posted("users_five9", "email=jsmith@acme.example", "five9Id=1001", "max_chats=3",
                "avatar=https://files.example/4/domains/100/image/jsmith.png"));
        // user_profile: its users (the supervisor with role 5 and the profile's settings) and their groups
        assertTrue(posted("users_five9", "email=mboss@acme.example&externalId=mboss&role=5&five9Id=1002", "max_chats=5&"));
        assertTrue(posted("userProfile_groups_five9", "five9id=1002&groups=60"));
        assertTrue(posted("groups_five9", "five9partitionId=10&five9domainId=100&name=Support&five9id=60"));
        assertTrue(posted("groups_five9", "five9id=61&delete=1"));
        assertTrue(posted("profiles_five9", "\"name\":\"Inbound\"", "\"five9ProfileId\":70", "\"tenantId\":100"));
        assertTrue(posted("profiles_five9", "\"five9ProfileId\":71", "\"delete\":1"));
        assertTrue(posted("dispositions_five9", "name=Resolved&five9id=80"));
        assertTrue(posted("dispositions_five9", "five9id=81&delete=1"));
        assertTrue(posted("user_group_five9", "five9GroupId=60&users=1001,1002"));
        // globex has no tracking tables; initech does not qualify
        assertTrue(posts.stream().allMatch(post -> post.startsWith("/tenants/acme/")));
        // the user_profile row that the synced supervisor tracks again is run by the reload, once
        assertEquals(List.of(), tracked());

        posts.clear();
        runSync("https://files.example/");
        assertEquals(List.of(), posts);
    }

    @Test
    void aSettingsChangePostsEachOfItsUsersAndNoneWhenUnused() throws Exception {
        // settings 1 is jsmith's own and akim's beside profile Sales; settings 9 has no user
        PlatformDb.execute("DELETE FROM platform_tenant.scc_tracking WHERE table_fk <> 3");
        PlatformDb.execute("DELETE FROM platform_tenant.user_profile_user_groups_scc_tracking");
        PlatformDb.execute("INSERT INTO platform_tenant.scc_tracking VALUES (3, 9, 0, 120)");
        runSync();

        assertEquals(2, posts.stream().filter(post -> post.contains("/users_five9 ")).count());
        // akim's flags come from the profile's settings; jsmith's email channel stays off
        assertTrue(posted("users_five9", "email=akim@acme.example", "email_enabled=1"));
        assertTrue(posted("users_five9", "email=jsmith@acme.example", "email_enabled=0"));
    }

    @Test
    void refusedPostsAndMissingFileSystemKeepTheirRows() throws Exception {
        status = 500;
        runSync();

        // no file-system root: no avatar post, and the custom_resource row (table 2) stays too;
        // user_profile (7) and the profile/group rows leave once handled
        assertTrue(posts.stream().noneMatch(post -> post.contains("avatar=https")));
        assertEquals(List.of("1,1001,0", "1,1003,0", "2,7,0", "3,1,0", "4,60,0", "4,61,0", "5,70,0", "5,71,0",
                "6,80,0", "6,81,0", "ugu,60,0"), tracked());
    }

    @Test
    void aRowChangedWhileItsChangeIsSentStays() throws Exception {
        hookPath = "/groups_five9";
        hookSql = "UPDATE platform_tenant.scc_tracking SET ts = 999 WHERE table_fk = 4";
        runSync("https://files.example/");

        assertEquals(List.of("4,60,999", "4,61,999"), tracked());
    }
}
