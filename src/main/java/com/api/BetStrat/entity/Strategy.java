/*
 * Entity with just an id that is never generated, so callers assign it before saving.
 */
package com.api.BetStrat.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import java.io.Serializable;
import lombok.Data;

@Data
@Entity
public class Strategy implements Serializable {

    @Id
    private Long id;
}
