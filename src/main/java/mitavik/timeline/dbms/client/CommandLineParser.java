/*
 * Turns the program arguments into four settings: a server URL and a token, both required and each
 * taking a value, an optional driver class name, and an accept flag. The constructor registers the
 * options with Apache Commons CLI. doParse must run before the getters, which return null or false
 * until it has.
 */
package mitavik.timeline.dbms.client;

import mitavik.timeline.dbms.client.infrastructure.Resources;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

final public class CommandLineParser {
    /**
     * Short names are the keys used to read values back in doParse; the long names give spellings
     * such as --ServerUrl.
     */
    final private static String serverUrlNameOpt = "s";
    final private static String tokenNameOpt = "t";
    final private static String driverNameOpt = "d";
    final private static String acceptEulaNameOpt = "a";

    final private static String serverUrlLongNameOpt = "ServerUrl";
    final private static String tokenLongNameOpt = "Token";
    final private static String driverLongNameOpt = "DriverClassName";
    final private static String acceptEulaLongNameOpt = "AcceptEula";

    final private Options options = new Options();

    private String serverUrl;
    private String token;
    private String driverClassName;
    private boolean acceptEula;

    /**
     * Descriptions come from resource strings, so they appear in the usage text printed on a parse
     * error.
     */
    public CommandLineParser() {
        options.addOption(Option.builder(serverUrlNameOpt)
                .longOpt(serverUrlLongNameOpt)
                .desc(Resources.getResourceString("TimelineServerUrlDesc"))
                .hasArg(true)
                .required()
                .build()
        );
        options.addOption(Option.builder(tokenNameOpt)
                .longOpt(tokenLongNameOpt)
                .desc(Resources.getResourceString("RepositoryTokenDesc"))
                .hasArg(true)
                .required()
                .build()
        );
        // This option is not required, so when it is absent getOptionValue returns null and
        // Program derives the driver from the connection string.
        options.addOption(Option.builder(driverNameOpt)
                .longOpt(driverLongNameOpt)
                .desc(Resources.getResourceString("DriverClassNameDesc"))
                .hasArg(true)
                .optionalArg(true)
                .build()
        );
        options.addOption(Option.builder(acceptEulaNameOpt)
                .longOpt(acceptEulaLongNameOpt)
                .desc(Resources.getResourceString("AcceptEulaDesc"))
                .optionalArg(true)
                .build()
        );
    }

    public void doParse(String[] args) throws IOException {
        try {
            org.apache.commons.cli.CommandLineParser parser = new DefaultParser();

            // DefaultParser throws ParseException when a required option is missing or an unknown
            // option is given.
            CommandLine cmd = parser.parse(options, args);
            serverUrl = cmd.getOptionValue(serverUrlNameOpt);
            token = cmd.getOptionValue(tokenNameOpt);
            driverClassName = cmd.getOptionValue(driverNameOpt);
            // Only the flag's presence is used; a value given after it is never read.
            acceptEula = cmd.hasOption(acceptEulaNameOpt);
        } catch (ParseException ex) {
            // On bad input the message and usage are printed and the process exits with status 1,
            // so doParse never returns with the fields unset.
            System.out.println(ex.getMessage());
            HelpFormatter formatter = new HelpFormatter();
            // The usage title is the package's implementation title from the jar manifest.
            formatter.printHelp(getClass().getPackage().getImplementationTitle(), options);

            System.exit(1);
        }
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getToken() {
        return token;
    }

    public String getDriverClassName() {
        return driverClassName;
    }

    public boolean isAcceptEula() {
        return acceptEula;
    }
}
