/*
 * JPA entity for one fixture kept for a team: its two sides, date, season and competition, plus
 * bet type, sequence level, balance and bankroll share. Lombok @Data generates its accessors,
 * equals and hashCode.
 */
package com.api.BetStrat.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import java.io.Serializable;
import java.util.Date;
import lombok.Data;

@Data
@Entity
public class Match implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Holds the Team entity itself, stored as the team_id foreign key.
     */
    @ManyToOne
    @JoinColumn(name = "team_id")
    private Team teamId;

    private Date date;

    private String homeTeam;

    private String awayTeam;

    private String season;

    private String competition;

    private String betType;

    private Integer seqLevel;

    private Double balance;

    private Double bankrollPercentage;
}
