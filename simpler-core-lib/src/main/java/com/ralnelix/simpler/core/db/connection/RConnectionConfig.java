/*
 * Read-only holder of one database connection's settings, set all at once through the generated
 * all-arguments constructor; toString leaves the password out.
 */
package com.ralnelix.simpler.core.db.connection;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@AllArgsConstructor
public class RConnectionConfig {
    private String vendor;
    private String host;
    private int port;
    private String userName;
    @ToString.Exclude
    private String password;
    private String dbSchema;
    private boolean ssl;
    private int poolSize;
}
