/*
 * A Spring service that fetches upcoming matches from a scraper over HTTP, turns them into Match
 * objects, sends each batch as an HTML Telegram message and stores the results in Redis lists.
 * updateKellyMatchesLinks caches a links payload at startup and at 19:00, and
 * triggerKellyStrategiesNextMatch posts that cached payload at 20:30 to get Kelly picks.
 * triggerKellyGoalsFestStrategiesNextMatch and triggerMarginWinsNextMatches both append to the
 * shared nextMatches list. At 22:00, execCronn runs the margin-wins scan, rewrites the
 * marginWinsNextMatches key from that list and then empties it. getDataFromRedis reads both stored
 * lists back.
 */
package com.api.BetStrat.tasks;

import com.api.BetStrat.entity.Match;
import com.api.BetStrat.entity.Strategy;
import com.api.BetStrat.entity.Team;
import com.api.BetStrat.exception.NoNextMatchException;
import com.api.BetStrat.repository.MatchRepository;
import com.api.BetStrat.repository.TeamRepository;
import com.api.BetStrat.service.ScrappingService;
import com.api.BetStrat.util.TelegramBotNotifications;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class NextMatchTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(NextMatchTask.class);

    /**
     * Holds Goals Fest and Margin Wins matches from every call until execCronn clears it, so
     * entries from calls made outside execCronn carry over into the next stored list.
     */
    public List<Match> nextMatches = new ArrayList<>();
    /**
     * Rebuilt from scratch by each triggerKellyStrategiesNextMatch call and then appended to the
     * kellyNextMatches Redis list.
     */
    public List<Match> nextKellyMatches = new ArrayList<>();
    /**
     * One client shared by all the HTTP methods; each call closes only its own response through
     * try-with-resources.
     */
    private static final CloseableHttpClient httpClient = HttpClients.createDefault();

    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    @Autowired
    private MatchRepository matchRepository;

    @Autowired
    private TeamRepository teamRepository;

    /**
     * Runs at 22:00 Lisbon time. The trigger already appends to marginWinsNextMatches; the delete
     * and re-push that follow leave the key holding exactly the in-memory nextMatches, which is then
     * emptied so that the next run stores only what was added after this one.
     */
    @Scheduled(cron = "0 0 22 * * *", zone = "Europe/Lisbon")
    public void execCronn() {
        Long cacheEntryTimestamp = (Long) redisTemplate.opsForValue().get("marginWinsNextMatchesListTimestamp");
        triggerMarginWinsNextMatches(teamRepository, matchRepository);
        redisTemplate.delete("marginWinsNextMatches");
        redisTemplate.opsForList().rightPushAll("marginWinsNextMatches", nextMatches);
        redisTemplate.opsForValue().set("marginWinsNextMatchesListTimestamp",  System.currentTimeMillis());
        nextMatches.clear();
    }

    @SneakyThrows
    @EventListener(ApplicationReadyEvent.class)
    @Scheduled(cron = "0 0 19 * * *", zone = "Europe/Lisbon")
    public void updateKellyMatchesLinks() {
        LOGGER.info("Updating kelly matches links");
        // 82800000 ms is 23 × 3600 × 1000, so the daily 19:00 run (24 h apart) always refreshes,
        // while a restart 15 h after the last store returns early and keeps the cached links.
        Long cacheEntryTimestamp = (Long) redisTemplate.opsForValue().get("kellyNextMatchesLinksTimestamp");

        // 23 hours entry cache ttl
        if (cacheEntryTimestamp != null && System.currentTimeMillis() - cacheEntryTimestamp < 82800000) {
            LOGGER.info("kellyNextMatches is updated! Cache entry has less than 23h in cache");
            return;
        }

        HttpGet request = new HttpGet("http://scrapper:8000/");
        request.setURI(new URI("http://scrapper:8000/" + "/kelly-strats/next-matches-links"));
        // This method has no catch, so an I/O failure escapes unchecked through @SneakyThrows to
        // the scheduler or startup listener, and no new timestamp is written.
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            HttpEntity entity = response.getEntity();
            LOGGER.info("Response from ScappingService: " + response.getStatusLine().toString());

            if (entity != null && response.getStatusLine().getStatusCode() == 200) {
                String result = EntityUtils.toString(entity);

                // The links and their timestamp are written only when the response is OK and has a
                // body, so an error or empty reply leaves the old entry and lets the next run retry.
                redisTemplate.delete("kellyNextMatchesLinks");
                redisTemplate.opsForValue().set("kellyNextMatchesLinks", result);
                redisTemplate.opsForValue().set("kellyNextMatchesLinksTimestamp", System.currentTimeMillis());

                LOGGER.info("Updated kelly matches links in cache!");
            }
        }
    }

    @SneakyThrows
    @Scheduled(cron = "0 30 20 * * *", zone = "Europe/Lisbon")
    public String triggerKellyStrategiesNextMatch() {
        LOGGER.info("Triggering kelly strategies next match");
        // Expected to be the JSON string stored by updateKellyMatchesLinks 90 minutes earlier; it
        // is sent unchanged as the POST body.
        Object kellyNextMatchesLinks = redisTemplate.opsForValue().get("kellyNextMatchesLinks");

        HttpPost request = new HttpPost("http://scrapper:8000/");
        request.setURI(new URI("http://scrapper:8000/" + "/kelly-strats/next-matches"));
        StringEntity requestEntity = new StringEntity(
                (String) kellyNextMatchesLinks,
                StandardCharsets.UTF_8);

        request.setEntity(requestEntity);
        request.setHeader("Content-Type", "application/json");

        try (CloseableHttpResponse response = httpClient.execute(request)) {
            HttpEntity entity = response.getEntity();
            LOGGER.info("Response from ScappingService: " + response.getStatusLine().toString());

            if (entity == null) {
                return null;
            }

            String result = EntityUtils.toString(entity);
            SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            // Cleared before parsing so the list reflects only this response; if parsing fails
            // partway, the catch returns null and leaves the entries parsed so far.
            nextKellyMatches.clear();
            // The body must be an object with "over25" and "bttsOneHalf" arrays. Each element
            // needs date (yyyy-MM-dd HH:mm:ss), home_team, away_team, season and competition; a
            // missing key or bad date throws and ends in the catch.
            JSONArray over25MatchesArray = (JSONArray) (new JSONObject(result)).get("over25");
            for (int i = 0; i < over25MatchesArray.length(); i++)
            {
                JSONObject matchObj = (JSONObject) over25MatchesArray.get(i);
                Match match = new Match();
                match.setDate(originalFormat.parse(matchObj.getString("date")));
                match.setHomeTeam(matchObj.getString("home_team"));
                match.setAwayTeam(matchObj.getString("away_team"));
                match.setBetType("OVER_25");
                match.setSeason(matchObj.getString("season"));
                match.setCompetition(matchObj.getString("competition"));

                nextKellyMatches.add(match);
            }

            JSONArray bttsOneHalfMatchesArray = (JSONArray) (new JSONObject(result)).get("bttsOneHalf");
            for (int i = 0; i < bttsOneHalfMatchesArray.length(); i++)
            {
                JSONObject matchObj = (JSONObject) bttsOneHalfMatchesArray.get(i);
                Match match = new Match();
                match.setDate(originalFormat.parse(matchObj.getString("date")));
                match.setHomeTeam(matchObj.getString("home_team"));
                match.setAwayTeam(matchObj.getString("away_team"));
                match.setBetType("BTTS_ONE_HALF");
                match.setSeason(matchObj.getString("season"));
                match.setCompetition(matchObj.getString("competition"));

                nextKellyMatches.add(match);
            }

            // print matches one by one
            String telegramMessage = "●●● <b>BTTS One Half</b> ●●● \n-------------\n\n";
            // The message lists BTTS One Half before Over 2.5, the reverse of parse order, and
            // prints dates through Date.toString.
            for (Match match : nextKellyMatches.stream().filter(m -> m.getBetType().equals("BTTS_ONE_HALF")).collect(Collectors.toList())) {
                telegramMessage = telegramMessage.concat(
                        "\uD83D\uDCC5 " + match.getDate() + "\n" +
                        "\uD83C\uDFC6 " + match.getCompetition() + "\n" +
                        "⚽ <b>" + match.getHomeTeam() + " - " + match.getAwayTeam() + "</b>\n\n\n"
                );
            }

            telegramMessage = telegramMessage.concat("\n\n●●● <b>OVER 2,5</b> ●●● \n-------------\n\n");

            for (Match match : nextKellyMatches.stream().filter(m -> m.getBetType().equals("OVER_25")).collect(Collectors.toList())) {
                telegramMessage = telegramMessage.concat(
                        "\uD83D\uDCC5 " + match.getDate() + "\n" +
                                "\uD83C\uDFC6 " + match.getCompetition() + "\n" +
                                "⚽ <b>" + match.getHomeTeam() + " - " + match.getAwayTeam() + "</b>\n\n\n"
                );
            }

            TelegramBotNotifications.sendToTelegram(telegramMessage);
            // Nothing in this class deletes kellyNextMatches, so each run appends its picks after
            // those of earlier runs.
            redisTemplate.opsForList().rightPushAll("kellyNextMatches", nextKellyMatches);

            return nextKellyMatches.toString();

        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            return null;
        }
    }

    @SneakyThrows
    public String triggerKellyGoalsFestStrategiesNextMatch() {

        HttpPost request = new HttpPost("http://scrapper:8000/");
        // No schedule is attached to this method, so it runs only when called, and the matches it
        // adds reach Redis through the next margin-wins push.
        request.setURI(new URI("http://scrapper:8000/" + "goals-fest/generate-csv"));

        try (CloseableHttpResponse response = httpClient.execute(request)) {
            HttpEntity entity = response.getEntity();
            LOGGER.info("Response from ScappingService: " + response.getStatusLine().toString());

            Strategy strategy = new Strategy();
            strategy.setId(7L);
            // Team lookup for strategy id 7 happens before the null-body check; an empty result
            // makes get(0) throw, which the catch turns into a null return.
            Team strategyTeam = teamRepository.getTeamsByStrategy(strategy).get(0);
            if (entity == null) {
                return null;
            }

            String result = EntityUtils.toString(entity);

            // Brackets and double quotes are stripped, then the text is split on commas. For
            // example, ["hdr", "a;b;c;d;e"] becomes the rows "hdr" and "a;b;c;d;e".
            String[] lines = result.replaceAll("\\[|\\]|\"", "").split(",\\s*");

            List<String[]> matches = new ArrayList<>();
            SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy/MMM/dd/ HH:mm");

            // Starts at 1 to skip the first row as a header. Each kept row is semicolon-separated:
            // datetime, competition, "Home-Away", H2H matches, H2H goals.
            for (int i = 1; i < lines.length; i++) {
                String line = lines[i].trim();

                String[] parts = line.split(";");

                // Checking the correct number of elements
                if (parts.length == 5) {
                    matches.add(new String[]{parts[0].trim(), parts[1].trim(), parts[2].trim(), parts[3].trim(), parts[4].trim()});

                    Match match = new Match();
                    SimpleDateFormat newFormat = new SimpleDateFormat("yyyy-MMM-dd");
                    // Formatting and then parsing with a day-only pattern drops the time of day,
                    // so the stored date is midnight in the default time zone. MMM follows the
                    // default locale's month abbreviations.
                    match.setDate(newFormat.parse(newFormat.format(originalFormat.parse(parts[0].trim()))));
                    // Home is the text before the first hyphen and away is the text between the
                    // first and second hyphens of the match field.
                    match.setHomeTeam(parts[2].trim().split("-")[0]);
                    match.setAwayTeam(parts[2].trim().split("-")[1]);
                    match.setTeamId(strategyTeam);
                    match.setSeason("0");
                    match.setBetType("GOALS_FEST");

                    // Unlike the Kelly list, nothing here clears nextMatches first, so these
                    // entries join the ones already held for the margin-wins push.
                    nextMatches.add(match);
                }
            }

            // print matches one by one
            String telegramMessage = "●●● <b>GOALS FEST</b> ●●● \n-------------\n\n";
            // The message is built from the raw string fields, so it keeps the time of day that
            // the stored Match date lost.
            for (String[] match : matches) {
                // format date
                SimpleDateFormat newFormat = new SimpleDateFormat("yyyy-MMM-dd HH:mm");
                Date date = originalFormat.parse(match[0]);

                telegramMessage = telegramMessage.concat(
                        "\uD83D\uDCC5 <b>Datetime:</b> " + newFormat.format(date) + "\n" +
                                "\uD83C\uDFC6 <b>Competition:</b> " + match[1] + "\n" +
                                "⚽ <b>Match: " + match[2] + "</b>\n" +
                                "\uD83D\uDCCA <b>H2H Matches:</b> " + match[3] + "\n" +
                                "\uD83D\uDCCA <b>H2H Goals:</b> " + match[4] + "\n\n\n"
                );
            }

            TelegramBotNotifications.sendToTelegram(telegramMessage);

            return telegramMessage;

        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            return null;
        }
    }

    @SneakyThrows
    public String triggerMarginWinsNextMatches(TeamRepository teamRepository, MatchRepository matchRepository) throws NoNextMatchException {
        LOGGER.info("NextMatchTask() at " + Instant.now().toString());
        Date today = new Date();
        Calendar todayCalendar = Calendar.getInstance();
        todayCalendar.setTime(today);

        // Only admin teams whose strategy id is 2 are scanned.
        List<Team> teams = teamRepository.findAll().stream().filter(t -> t.isAdmin() && t.getStrategyId().getId() == 2).collect(Collectors.toList());
        List<String> endingSeasonTeams = new ArrayList<>();
        ScrappingService scrappingService = new ScrappingService();

        List<Match> matches = new ArrayList<>();
        for (Team team : teams) {
            LOGGER.info("geting Next Match for " + team.getName());
            Calendar nextMatchCalendar = Calendar.getInstance();
            // A non-null result holds the next Match at index 0 and the count of matches left to
            // play at index 1; null skips the team.
            ArrayList<Object> nextMatchOrchestratorResultList = scrappingService.getNextMatchOrchestrator(team);
            if (nextMatchOrchestratorResultList == null) {
                LOGGER.info("No Next Match found for " + team.getName());
                continue;
            }
            Match nextMatch = (Match) nextMatchOrchestratorResultList.get(0);
            nextMatch.setBetType("MARGIN_WINS");
            nextMatch.setBankrollPercentage(0.0);

            // only home matches are considered
            if (!nextMatch.getHomeTeam().equals(team.getName())) {
                continue;
            }

            nextMatchCalendar.setTime(nextMatch.getDate());
            // track teams with 8 or fewer matches left to play
            if ((int) nextMatchOrchestratorResultList.get(1) <= 8)
                endingSeasonTeams.add(team.getName());

            // The remaining-match count is saved for every home-match team, including those the
            // day window below then skips.
            team.setNumMatchesToPlay((int) nextMatchOrchestratorResultList.get(1));
            teamRepository.saveTeam(team);

            // if next match is not soon (until 3 days ahead), skip this match
            long daysAhead = ChronoUnit.DAYS.between(LocalDate.ofInstant(todayCalendar.toInstant(), todayCalendar.getTimeZone().toZoneId()),
                    LocalDate.ofInstant(nextMatchCalendar.toInstant(), nextMatchCalendar.getTimeZone().toZoneId()));
            if (daysAhead < 0 || daysAhead > 3)
                continue;

            List<Match> matchesByTeam = matchRepository.getMatchesByTeam(team);
            // Ascending date order makes the last element the most recent stored match for the
            // team.
            Collections.sort(matchesByTeam, new SortByDate());

            Match lastMatch = null;
            if (matchesByTeam.size() != 0) {
                try {
                    lastMatch = matchesByTeam.get(matchesByTeam.size() - 1);
                    // A positive balance on the last match resets the sequence to 1. Otherwise it
                    // climbs, so a losing last match at level 2 gives level 3.
                    if (lastMatch.getBalance() > 0) {
                        nextMatch.setSeqLevel(1);
                    } else {
                        nextMatch.setSeqLevel(lastMatch.getSeqLevel() + 1);
                    }
                } catch (NullPointerException e){
                    LOGGER.debug(e.getMessage());
                }
            } else {
                nextMatch.setSeqLevel(1);
            }

            if (team.getName().equals(nextMatch.getHomeTeam())) {
                Team awayTeam = teamRepository.getTeamByNameAndStrat(nextMatch.getAwayTeam(), team.getStrategyId());
                if (awayTeam != null) {
                    nextMatch.setAwayTeam(nextMatch.getAwayTeam() + nextMatch.getAwayTeam().substring(nextMatch.getAwayTeam().length() - 1));
                }
            } else if (team.getName().equals(nextMatch.getAwayTeam())) {
                Team homeTeam = teamRepository.getTeamByNameAndStrat(nextMatch.getHomeTeam(), team.getStrategyId());
                if (homeTeam != null) {
                    nextMatch.setHomeTeam(nextMatch.getHomeTeam() + nextMatch.getHomeTeam().substring(nextMatch.getHomeTeam().length() - 1));
                }
            }

            matches.add(nextMatch);
            // matches feeds only this run's message, while nextMatches also carries entries from
            // earlier calls until execCronn clears it.
            nextMatches.add(nextMatch);
        }

        // print matches one by one
        String telegramMessage = "●●● <b>MARGIN WINS</b> ●●● \n-------------\n\n";
        for (Match match : matches) {
            telegramMessage = telegramMessage.concat(
                    "\uD83D\uDCC5 <b>Datetime:</b> " + match.getDate() + "\n" +
                    "⚽ <b>Match: " + match.getHomeTeam() + " - " + match.getAwayTeam() + "</b>\n" +
                     "\uD83D\uDCCA <b>Seq Level:</b> " + match.getSeqLevel() + "\n\n\n"
            );
        }

        // Sent even when no team qualified, in which case the message is just the header.
        TelegramBotNotifications.sendToTelegram(telegramMessage);
        // Pushes the whole nextMatches list, including any Goals Fest entries added since the last
        // execCronn run.
        redisTemplate.opsForList().rightPushAll("marginWinsNextMatches", nextMatches);
        return telegramMessage;
    }

    /**
     * range 0..-1 reads each list whole, and Redis returns an empty range for a missing key.
     */
    public HashMap<String, List<Object>> getDataFromRedis() {
        HashMap<String, List<Object>> hashMap = new HashMap<>();

        hashMap.put(
                "marginWinsNextMatches",
                redisTemplate.opsForList().range("marginWinsNextMatches", 0, -1)
        );

        hashMap.put(
                "kellyNextMatches",
                redisTemplate.opsForList().range("kellyNextMatches", 0, -1)
        );

        return hashMap;
    }

    /**
     * Orders matches by ascending date; a match with a null date makes compare throw.
     */
    static class SortByDate implements Comparator<Match> {

        @Override
        public int compare(Match a, Match b) {
            return a.getDate().compareTo(b.getDate());
        }

    }
}
