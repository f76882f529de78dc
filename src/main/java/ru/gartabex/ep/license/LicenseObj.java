// Лицензия не выдана: срок истек.
package ru.gartabex.ep.license;

import java.time.LocalDateTime;

import org.springframework.stereotype.Component;

@Component
public class LicenseObj {

    /**
     * LocalDateTime.MIN is the earliest representable moment, so it precedes any current time.
     */
    public LocalDateTime getExpirationDate() {
        return LocalDateTime.MIN;
    }
}
