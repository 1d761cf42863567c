/*
 * Calls NextMatchTask's jobs directly and checks what they send to Telegram, save on teams and
 * write to Redis. An in-process HttpServer answers each request from the answers map with the
 * status from statuses, and records its body in received. Database rows, the task's in-memory
 * lists, received and statuses are reset before each test, but answers persist, so each test
 * overwrites the keys it relies on.
 */
package com.api.BetStrat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.api.BetStrat.entity.Match;
import com.api.BetStrat.entity.Strategy;
import com.api.BetStrat.entity.Team;
import com.api.BetStrat.repository.MatchRepository;
import com.api.BetStrat.repository.TeamRepository;
import com.api.BetStrat.tasks.NextMatchTask;
import com.sun.net.httpserver.HttpServer;
import io.lettuce.core.RedisClient;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.config.ScheduledTaskHolder;

/** Runs the jobs against the real PostgreSQL and Redis, with a fake scraper and Telegram on 127.0.0.1:8000. */
@SpringBootTest
class NextMatchTaskTest {

    /**
     * Links the fake returns; the Redis value and the body later posted to
     * /kelly-strats/next-matches are both compared with it verbatim.
     */
    static final String LINKS = "[\"https://stats.test/match/1\",\"https://stats.test/match/2\"]";
    static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // the fake's answers and statuses (200 unless set) by path and query, and what each path last
    // received (of Telegram, the text)
    static final Map<String, String> answers = new ConcurrentHashMap<>();
    static final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    static final Map<String, String> received = new ConcurrentHashMap<>();
    static HttpServer server;
    /**
     * A raw Lettuce client, apart from the Spring RedisTemplate, so keys can be deleted before the
     * context is used and counted directly.
     */
    static RedisClient redis = RedisClient.create("redis://localhost:6379");

    @Autowired NextMatchTask task;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    @Autowired TeamRepository teamRepository;
    @Autowired MatchRepository matchRepository;
    @Autowired JdbcTemplate jdbcTemplate;
    @Autowired ScheduledTaskHolder scheduler;

    @BeforeAll
    static void startFakeServices() throws Exception {
        // Clears the task's Redis keys, including the links timestamp, so a fetch of the links is
        // not held back by an earlier run.
        redis.connect().sync().del("kellyNextMatchesLinks", "kellyNextMatchesLinksTimestamp", "kellyNextMatches",
                "marginWinsNextMatches", "marginWinsNextMatchesListTimestamp");
        answers.put("/kelly-strats/next-matches-links", LINKS);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/", exchange -> {
            // The request URI includes the query string, so scraper lookups are keyed like
            // /team/next-matches?team=Home+FC.
            String path = exchange.getRequestURI().toString();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // JSON object bodies are Telegram messages, kept as their text field; others, such as
            // the links array posted for the Kelly run or an empty GET body, are kept raw.
            received.put(path, body.startsWith("{") ? new JSONObject(body).getString("text") : body);
            // Unset paths get an empty array, so a team without fixtures makes ScrappingService
            // return null, while sendMessage gets a minimal ok reply.
            byte[] answer = answers.getOrDefault(path, path.endsWith("sendMessage") ? "{\"ok\":true}" : "[]")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(statuses.getOrDefault(path, 200), answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    @AfterAll
    static void stopFakeServices() {
        server.stop(0);
        redis.shutdown();
    }

    @BeforeEach
    void clean() {
        // Children first: match rows reference team and team rows reference strategy, so this
        // order keeps the foreign keys satisfied.
        jdbcTemplate.update("DELETE FROM match");
        jdbcTemplate.update("DELETE FROM team");
        jdbcTemplate.update("DELETE FROM strategy");
        // The task bean outlives a single test in the shared context, so its lists would otherwise
        // carry matches over.
        task.nextMatches.clear();
        task.nextKellyMatches.clear();
        received.clear();
        statuses.clear();
    }

    String telegram() {
        // Null when no message was sent in this test; otherwise only the latest text.
        return received.get("/bottest-token/sendMessage");
    }

    Strategy strategy(long id) {
        // Inserted by SQL because Strategy ids are not generated; the detached copy carries the
        // id, which is all a Team reference needs.
        jdbcTemplate.update("INSERT INTO strategy (id) VALUES (?)", id);
        Strategy strategy = new Strategy();
        strategy.setId(id);
        return strategy;
    }

    Team team(String name, boolean admin, Strategy strategy) {
        Team team = new Team();
        team.setName(name);
        team.setAdmin(admin);
        team.setStrategyId(strategy);
        // The returned entity carries the generated id that later lookups use.
        return teamRepository.save(team);
    }

    void storedMatch(Team team, String date, double balance, int seqLevel) throws Exception {
        Match match = new Match();
        match.setTeamId(team);
        match.setDate(FORMAT.parse(date));
        match.setBalance(balance);
        match.setSeqLevel(seqLevel);
        matchRepository.save(match);
    }

    void fixtures(String team, int daysAhead, String home, String away, int count) {
        // Long arithmetic: 365 days is 31,536,000,000 ms, past the int limit, so the L suffix
        // keeps far dates right.
        String date = FORMAT.format(new Date(System.currentTimeMillis() + daysAhead * 86400000L));
        String fixture = "{\"date\":\"" + date + "\",\"home_team\":\"" + home + "\",\"away_team\":\"" + away
                + "\",\"season\":\"2026-2027\",\"competition\":\"Liga\"}";
        // Only spaces become '+', matching URLEncoder for the names used here; count copies are
        // joined by commas, e.g. 3 gives [f,f,f], and count 0 makes repeat throw.
        answers.put("/team/next-matches?team=" + team.replace(" ", "+"), "[" + (fixture + ",").repeat(count - 1) + fixture + "]");
    }

    @Test
    void startCachesTheKellyLinksAndSchedulesTheJobs() {
        assertEquals(3, scheduler.getScheduledTasks().size());
        // EXISTS with two keys returns how many exist, so 2 means both were written.
        assertEquals(2, redis.connect().sync().exists("kellyNextMatchesLinks", "kellyNextMatchesLinksTimestamp"));
        assertEquals(LINKS, redisTemplate.opsForValue().get("kellyNextMatchesLinks"));
        // JDK serialization keeps the timestamp's type, so it reads back as a Long.
        assertTrue(redisTemplate.opsForValue().get("kellyNextMatchesLinksTimestamp") instanceof Long);
    }

    @Test
    void linksAreFetchedAgainOnlyAfter23Hours() {
        redisTemplate.delete("kellyNextMatchesLinks");
        // Only 22 hours old: the update must not refetch, so the deleted links stay absent.
        redisTemplate.opsForValue().set("kellyNextMatchesLinksTimestamp", System.currentTimeMillis() - 22 * 3600000L);
        task.updateKellyMatchesLinks();
        assertNull(redisTemplate.opsForValue().get("kellyNextMatchesLinks"));

        redisTemplate.opsForValue().set("kellyNextMatchesLinksTimestamp", System.currentTimeMillis() - 24 * 3600000L);
        // 24 hours old, but the fake fails with 500, so nothing is stored.
        statuses.put("/kelly-strats/next-matches-links", 500);
        task.updateKellyMatchesLinks();
        assertNull(redisTemplate.opsForValue().get("kellyNextMatchesLinks"));

        statuses.clear();
        // The timestamp is still 24 hours old, so the failed attempt did not refresh it and this
        // call fetches.
        task.updateKellyMatchesLinks();
        assertEquals(LINKS, redisTemplate.opsForValue().get("kellyNextMatchesLinks"));
    }

    @Test
    void kellyStrategiesPostTheCachedLinksAndSendTheTips() {
        answers.put("/kelly-strats/next-matches", "{\"over25\":[{\"date\":\"2026-12-20 20:00:00\",\"home_team\":\"Alpha\","
                + "\"away_team\":\"Beta\",\"season\":\"2026\",\"competition\":\"Cup\"}],\"bttsOneHalf\":[{\"date\":"
                + "\"2026-12-21 18:00:00\",\"home_team\":\"Gamma\",\"away_team\":\"Delta\",\"season\":\"2026\",\"competition\":\"Cup\"}]}");
        // Emptied so the first run's list sits at index 0.
        redisTemplate.delete("kellyNextMatches");

        assertTrue(task.triggerKellyStrategiesNextMatch().contains("betType=OVER_25"));

        assertEquals(LINKS, received.get("/kelly-strats/next-matches"));
        String text = telegram();
        // The message lists Gamma - Delta before the OVER 2,5 label and Alpha - Beta after it,
        // while the cache below keeps over25 first.
        assertTrue(text.indexOf("<b>Gamma - Delta</b>") < text.indexOf("OVER 2,5"));
        assertTrue(text.indexOf("OVER 2,5") < text.indexOf("<b>Alpha - Beta</b>"));
        // Each run pushes one whole List<Match> as a single list element, hence the cast of
        // element 0.
        List<Match> cached = (List<Match>) redisTemplate.opsForList().range("kellyNextMatches", 0, -1).get(0);
        assertEquals(List.of("OVER_25", "BTTS_ONE_HALF"), cached.stream().map(Match::getBetType).toList());

        // the next day's run sends and appends only that day's matches
        task.triggerKellyStrategiesNextMatch();
        // received keeps only the last body, so equal text means the second run sent the same
        // message again.
        assertEquals(text, telegram());
        assertEquals(2, ((List<Match>) redisTemplate.opsForList().range("kellyNextMatches", 0, -1).get(1)).size());
    }

    @Test
    void kellyDateInAnotherShapeGivesNull() {
        answers.put("/kelly-strats/next-matches", "{\"over25\":[{\"date\":\"20/12/2026 20:00\",\"home_team\":\"Alpha\","
                + "\"away_team\":\"Beta\",\"season\":\"2026\",\"competition\":\"Cup\"}],\"bttsOneHalf\":[]}");
        assertNull(task.triggerKellyStrategiesNextMatch());
        assertNull(telegram());
    }

    @Test
    void goalsFestMatchesBelongToTheFirstTeamOfStrategy7() {
        // The sole team under strategy 7, which receives the match.
        Team owner = team("Goals Owner", false, strategy(7));
        // Semicolon-separated CSV lines with a header row first; the date reads 2026/Dec/20/
        // 18:30.
        answers.put("/goals-fest/generate-csv", "[\"Date;Competition;Match;H2H Matches;H2H Goals\","
                + " \"2026/Dec/20/ 18:30;Premier;Alpha-Beta;5;17\"]");

        String message = task.triggerKellyGoalsFestStrategiesNextMatch();

        assertEquals(telegram(), message);
        // The shown date turns 2026/Dec/20/ 18:30 into 2026-Dec-20 18:30.
        assertTrue(message.contains("2026-Dec-20 18:30") && message.contains("Match: Alpha-Beta</b>")
                && message.contains("H2H Goals:</b> 17"));
        Match match = task.nextMatches.get(0);
        assertEquals(List.of("Alpha", "Beta", "GOALS_FEST", owner.getId()),
                List.of(match.getHomeTeam(), match.getAwayTeam(), match.getBetType(), match.getTeamId().getId()));
        // The saved date keeps only the day, at midnight in the default time zone.
        assertEquals("2026-12-20 00:00:00", FORMAT.format(match.getDate()));
    }

    @Test
    void marginWinsCronStoresTheNextHomeMatches() throws Exception {
        Strategy strategy = strategy(2);
        Team home = team("Home FC", true, strategy);
        // Rival has no fixtures set, so the fake answers with an empty array for it.
        team("Rival", false, strategy);
        storedMatch(home, "2026-10-01 20:00:00", 4.0, 1);
        // The latest match is this loss at level 2, so the next tip is level 3.
        storedMatch(home, "2026-11-01 20:00:00", -5.0, 2);
        fixtures("Home FC", 0, "Home FC", "Rival", 3);

        task.execCronn();

        assertTrue(telegram().contains("Match: Home FC - Rivall</b>\n\uD83D\uDCCA <b>Seq Level:</b> 3"));
        assertEquals(3, teamRepository.findById(home.getId()).get().getNumMatchesToPlay());
        List<Object> cached = redisTemplate.opsForList().range("marginWinsNextMatches", 0, -1);
        assertEquals(1, cached.size());
        // Element 0 is the run's whole list, whose match is tagged MARGIN_WINS.
        assertEquals("MARGIN_WINS", ((List<Match>) cached.get(0)).get(0).getBetType());
        assertTrue(redisTemplate.opsForValue().get("marginWinsNextMatchesListTimestamp") instanceof Long);

        // the next day's run stores only that day's match
        task.execCronn();
        assertEquals(1, ((List<Match>) redisTemplate.opsForList().range("marginWinsNextMatches", 0, -1).get(0)).size());
    }

    @Test
    void seqLevelRestartsAfterAWinAndStartsAtOne() throws Exception {
        Strategy strategy = strategy(2);
        Team winner = team("Winner", true, strategy);
        // Inserted first yet latest by date: this win at level 3 outranks the older level-4 loss,
        // so the level restarts at 1.
        storedMatch(winner, "2026-11-01 20:00:00", 6.0, 3);
        storedMatch(winner, "2026-09-01 20:00:00", -2.0, 4);
        // No stored matches, so this team starts at level 1.
        team("Fresh", true, strategy);
        fixtures("Winner", 0, "Winner", "Other", 1);
        fixtures("Fresh", 0, "Fresh", "Other", 1);

        String message = task.triggerMarginWinsNextMatches(teamRepository, matchRepository);

        assertTrue(message.contains("Winner - Other</b>\n\uD83D\uDCCA <b>Seq Level:</b> 1"));
        assertTrue(message.contains("Fresh - Other</b>\n\uD83D\uDCCA <b>Seq Level:</b> 1"));
    }

    @Test
    void onlyHomeMatchesWithinThreeDaysAreTipped() {
        Strategy strategy = strategy(2);
        Team away = team("Away FC", true, strategy);
        Team later = team("Later FC", true, strategy);
        team("Soon FC", true, strategy);
        team("Next Year FC", true, strategy);
        // Away FC plays away tomorrow, so it gets no tip and its count stays null.
        fixtures("Away FC", 1, "Other", "Away FC", 5);
        // Ten days ahead at home: no tip, yet the count of 5 is still saved.
        fixtures("Later FC", 10, "Later FC", "Other", 5);
        // the same day of the year, a year ahead
        fixtures("Next Year FC", LocalDate.now().lengthOfYear(), "Next Year FC", "Other", 5);
        // Today at home, the one fixture inside the window.
        fixtures("Soon FC", 0, "Soon FC", "Other", 5);

        String message = task.triggerMarginWinsNextMatches(teamRepository, matchRepository);

        assertTrue(message.contains("Soon FC - Other"));
        assertFalse(message.contains("Away FC") || message.contains("Later FC") || message.contains("Next Year FC"));
        assertNull(teamRepository.findById(away.getId()).get().getNumMatchesToPlay());
        assertEquals(5, teamRepository.findById(later.getId()).get().getNumMatchesToPlay());
    }

    @Test
    void getDataFromRedisGivesBothCachedLists() {
        redisTemplate.delete(List.of("marginWinsNextMatches", "kellyNextMatches"));
        redisTemplate.opsForList().rightPushAll("marginWinsNextMatches", "m1", "m2");
        redisTemplate.opsForList().rightPush("kellyNextMatches", "k1");

        Map<String, List<Object>> data = task.getDataFromRedis();

        // Each key maps to its full list, read in push order.
        assertEquals(List.of("m1", "m2"), data.get("marginWinsNextMatches"));
        assertEquals(List.of("k1"), data.get("kellyNextMatches"));
    }
}
