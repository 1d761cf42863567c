/*
 * Queries the scraper over HTTP for a team's upcoming fixtures and builds an unsaved Match from
 * the first one, leaving bet type, sequence level, balance and bankroll share null. Callers read
 * the untyped result by position, casting index 0 to Match and index 1 to Integer. Checked
 * failures escape unchecked through @SneakyThrows.
 */
package com.api.BetStrat.service;

import com.api.BetStrat.entity.Match;
import com.api.BetStrat.entity.Team;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import lombok.SneakyThrows;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScrappingService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScrappingService.class);

    /**
     * One static client serves every call; each response is closed by try-with-resources so its
     * connection goes back to the pool.
     */
    private static final CloseableHttpClient httpClient = HttpClients.createDefault();

    /**
     * Asks the scraper for the team's fixtures still to play, in date order. Gives null when there
     * is none; otherwise the first fixture as a Match of the team, then the number of fixtures.
     */
    @SneakyThrows
    public ArrayList<Object> getNextMatchOrchestrator(Team team) {
        // URLEncoder uses form encoding, so "Home FC" becomes team=Home+FC, the same key the
        // test's fake server answers under.
        HttpGet request = new HttpGet("http://scrapper:8000/team/next-matches?team="
                + URLEncoder.encode(team.getName(), StandardCharsets.UTF_8));

        try (CloseableHttpResponse response = httpClient.execute(request)) {
            LOGGER.info("Response from ScappingService: " + response.getStatusLine().toString());

            // The status is only logged; the body is parsed as a JSON array whatever the status,
            // so a body that is not an array throws JSONException.
            JSONArray fixtures = new JSONArray(EntityUtils.toString(response.getEntity()));
            if (fixtures.isEmpty()) {
                return null;
            }

            JSONObject matchObj = fixtures.getJSONObject(0);
            Match match = new Match();
            match.setTeamId(team);
            // A new formatter each call, since SimpleDateFormat is not thread-safe; dates must
            // read like 2026-12-20 20:00:00 and are taken in the default time zone, and a missing
            // key or other shape throws.
            match.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(matchObj.getString("date")));
            match.setHomeTeam(matchObj.getString("home_team"));
            match.setAwayTeam(matchObj.getString("away_team"));
            match.setSeason(matchObj.getString("season"));
            match.setCompetition(matchObj.getString("competition"));

            ArrayList<Object> result = new ArrayList<>();
            result.add(match);
            result.add(fixtures.length());
            return result;
        }
    }
}
