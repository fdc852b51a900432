package mitavik.timeline.dbms.client;

import mitavik.timeline.dbms.client.infrastructure.JdbcDriverParser;
import mitavik.timeline.dbms.client.infrastructure.Resources;
import mitavik.timeline.dbms.client.models.ProcessingInfo;
import mitavik.timeline.dbms.client.models.ProcessingStatus;
import mitavik.timeline.dbms.client.models.Records;
import mitavik.timeline.dbms.client.models.RepositoryConfiguration;
import mitavik.timeline.dbms.client.models.ToDoList;
import mitavik.timeline.dbms.client.models.UploadData;
import mitavik.timeline.dbms.client.sql.SqlClient;
import mitavik.timeline.dbms.client.timeline.TimelineClient;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class Program {
    /**
     * Batch size for each upload; a batch shorter than this marks the end of the result set.
     */
    final private static long defaultMaxNumberOfRecords = 10000;

    public static void main(String[] args) {
        Logger logger = Logger.getLogger(Program.class.getName());
        logger.log(Level.INFO, "Starting client.");
        try {
            logger.log(Level.INFO, String.format("Client version - %s. Try to parse command line...", Program.class.getPackage().getImplementationVersion()));

            CommandLineParser parser = new CommandLineParser();
            parser.doParse(args);

            // Without the accept flag, the program prints the warning and returns without
            // contacting the server.
            if (!parser.isAcceptEula()) {
                String warning = Resources.getResourceString("AcceptEulaWarning");
                logger.log(Level.WARNING, warning);
                System.out.println(warning);
                return;
            }

            // The token is kept out of this log line.
            logger.log(Level.INFO, String.format("Command line parameters: Server Url - %s, DriverClassName - %s", parser.getServerUrl(), parser.getDriverClassName()));

            TimelineClient timeline = new TimelineClient(parser.getServerUrl(), parser.getToken());
            RepositoryConfiguration configuration = timeline.getRepositoryConfiguration();
            String driverClassName = parser.getDriverClassName();
            // When no driver is given on the command line, the class name is derived from the JDBC
            // connection string.
            if (driverClassName == null)
                driverClassName = JdbcDriverParser.getDriverClassName(configuration.ConnectionString);

            // try-with-resources closes the SQL client even when an upload or a wait throws.
            try (SqlClient sql = new SqlClient(configuration.ConnectionString, configuration.UserName, configuration.Password, driverClassName)) {
                sql.execute(configuration.Query);

                List<String> fileKeys = new ArrayList<>();
                Optional<Records> records = Optional.empty();
                // Each pass asks the server for a fresh upload slot, PUTs one batch there and
                // keeps its key. Example: 25000 rows give batches of 10000, 10000 and 5000, and
                // the short last batch stops the loop. With exactly 20000 rows the loop runs
                // again, and a third call that returns empty takes the break.
                do {
                    records = sql.getRecords(defaultMaxNumberOfRecords);
                    if (!records.isPresent()) {
                        logger.log(Level.INFO, "No records left in the table.");
                        break;
                    }

                    UploadData uploadData = timeline.getUploadData(configuration.RepositoryId);
                    timeline.uploadFileToS3(uploadData.Url, records.get().getData(), uploadData.Headers);
                    fileKeys.add(uploadData.Key);
                } while (records.get().getNumberOfRecords() == defaultMaxNumberOfRecords);

                // The load request is sent even when fileKeys is empty, which happens when the
                // first getRecords call returns nothing.
                ProcessingInfo info = timeline.loadFileIntoRepositoryTable(configuration.RepositoryId, fileKeys, configuration.TableName);
                waitProcessed(timeline, info.ProcessingId);

                if (configuration.TodoLists.length == 0) {
                    logger.log(Level.WARNING, String.format("Todo list for %d repository is empty.", configuration.RepositoryId));
                    return;
                }

                info = timeline.executeToDoList(configuration.RepositoryId, new ToDoList(configuration.TableName, configuration.TodoLists));
                waitProcessed(timeline, info.ProcessingId);
            }
        }
        catch (Exception ex) {
            // Every failure is logged and printed here, then the program exits with status 1 so
            // that calling scripts see the failure.
            logger.log(Level.SEVERE, String.format("Error: Message - %s, StackTrace - %s.", ex.getMessage(), ExceptionUtils.getStackTrace(ex)));
            ex.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Polls every 5 seconds, with no limit on the number of polls, while the job reports
     * IN_PROGRESS. Only ERROR becomes an exception; any other final status returns normally.
     */
    private static void waitProcessed(TimelineClient timeline, String processingId) throws InterruptedException, MalformedURLException, IOException {
        ProcessingStatus status = timeline.getProcessingStatus(processingId);
        while("IN_PROGRESS".equals(status.Status)) {
            TimeUnit.MILLISECONDS.sleep(5000);
            status = timeline.getProcessingStatus(processingId);
        }

        if ("ERROR".equals(status.Status))
            throw new IllegalStateException(String.format(Resources.getResourceString("ProcessingException"), status.Id));
    }
}
