/*
 * Spring Data repository for Team, with JPQL lookups by strategy and by name within a strategy,
 * and saveTeam delegating to save.
 */
package com.api.BetStrat.repository;

import com.api.BetStrat.entity.Strategy;
import com.api.BetStrat.entity.Team;
import java.util.List;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface TeamRepository extends JpaRepository<Team, Long> {

    @Query("SELECT t FROM Team t WHERE t.strategyId = :strategy")
    List<Team> getTeamsByStrategy(@Param("strategy") Strategy strategy);

    /**
     * Single-result query: it gives null when nothing matches, and Spring Data throws when more
     * than one team shares the name under that strategy.
     */
    @Query("SELECT t FROM Team t WHERE t.name = :name AND t.strategyId = :strategy")
    Team getTeamByNameAndStrat(@Param("name") String name, @Param("strategy") Strategy strategy);

    default Team saveTeam(Team team) {
        return save(team);
    }
}
