/*
 * Spring Data repository for Match, adding a JPQL query for every match of a given team.
 */
package com.api.BetStrat.repository;

import com.api.BetStrat.entity.Match;
import com.api.BetStrat.entity.Team;
import java.util.List;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface MatchRepository extends JpaRepository<Match, Long> {

    /**
     * Matches on the team's primary key, so the Team must carry its id; the order of results is
     * not fixed.
     */
    @Query("SELECT m FROM Match m WHERE m.teamId = :team")
    List<Match> getMatchesByTeam(@Param("team") Team team);
}
