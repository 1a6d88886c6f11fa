package com.telsalix.hops.core;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides the ability for executing runtime commands and mapping the errors and output.
 *
 */
public interface CommandExecutor
{
    static final Logger LOGGER = LogManager.getLogger(CommandExecutor.class);
    /**
     * Executes a specified system command and return the output line for line.
     * @param command the system command to execute.
     * @return the output line for line.
     * @throws CommandException
     */
    default List<String> execute(String command) throws CommandException
    {
        List<String> buff = new ArrayList<String>();
        String line;
        
        try
        {
            LOGGER.debug(String.format("Running command [%s].", command));

            // Runtime.exec splits the string on whitespace and runs no shell, so an argument
            // containing spaces cannot be quoted.
            Process p = Runtime.getRuntime().exec(command);
            // Both pipes are read while the command runs, stderr on its own thread, so neither can
            // fill up and block the command before it exits.
            FutureTask<List<String>> errors = new FutureTask<List<String>>(() -> {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getErrorStream())))
                {
                    return reader.lines().collect(Collectors.toList());
                }
            });
            new Thread(errors).start();
            try 
            (
                BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))
            )
            {
                while ((line = reader.readLine()) != null) 
                {
                    buff.add(line);
                }
            }
            int result = p.waitFor();

            // A non-zero exit collects stderr only and discards stdout.
            if (result != 0)
            {
                buff = errors.get();

                // record error in buffer
                throw new CommandException(buff.toString());
            }
            else
            {
                return buff;
            }
        }
        catch (Exception e)
        {
            // The CommandException raised for a non-zero exit is caught here too. Callers
            // therefore always get this generic message, with the stderr lines kept in the cause.
            String message = String.format("Failed to run command [%s].", command);
            LOGGER.error(message, e);
            throw new CommandException(message,  e);
        }
    }
}
