/*
 * Entity for a team tied to one strategy row through strategy_id, with its name, an admin flag and
 * numMatchesToPlay, which stays null until something sets it.
 */
package com.api.BetStrat.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import java.io.Serializable;
import lombok.Data;

@Data
@Entity
public class Team implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private boolean admin;

    @ManyToOne
    @JoinColumn(name = "strategy_id")
    private Strategy strategyId;

    private Integer numMatchesToPlay;
}
