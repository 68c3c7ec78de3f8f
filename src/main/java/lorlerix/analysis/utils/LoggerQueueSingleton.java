package lorlerix.analysis.utils;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.Gson;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.ErrorCode;

/**
 * Process-wide, thread-safe logging over slf4j, tagged with the class that logs. Nothing here
 * throws: payloads are rendered as JSON, falling back to {@code String.valueOf}.
 */
public final class LoggerQueueSingleton {

	/**
	 * Built eagerly when the class loads, so getInstance needs no locking.
	 */
	private static final LoggerQueueSingleton INSTANCE = new LoggerQueueSingleton();
	private final Gson gson = new Gson();
	/**
	 * Volatile so a folder set on one thread is seen by logging on others.
	 */
	private volatile Path logFolder;

	private LoggerQueueSingleton() {
	}

	public static LoggerQueueSingleton getInstance() {
		return INSTANCE;
	}

	/** The folder where {@link #infoInNewFile} writes; unset, such payloads are logged at debug level. */
	public void setLogFolder(Path logFolder) {
		this.logFolder = logFolder;
	}

	public void infoWithDebug(String message, Class<?> source) {
		LoggerFactory.getLogger(source).info(message);
	}

	public void safeLogInfo(String message, Class<?> source) {
		LoggerFactory.getLogger(source).info(message);
	}

	public void safeLogInfo(Object payload, String prefix, Class<?> source) {
		Logger log = LoggerFactory.getLogger(source);
		// Skips the JSON rendering entirely when info is off.
		if (log.isInfoEnabled()) {
			log.info(prefix + " " + render(payload, null));
		}
	}

	/** Writes the payload as JSON to a new file of that name in the log folder. */
	public void infoInNewFile(Object payload, String fileName, Type type, Class<?> source) {
		Logger log = LoggerFactory.getLogger(source);
		// Read once into a local so a concurrent setLogFolder cannot change it between the null
		// check and the writes.
		Path folder = logFolder;
		if (folder == null) {
			if (log.isDebugEnabled()) {
				log.debug(fileName + ": " + render(payload, type));
			}
			return;
		}
		try {
			Files.createDirectories(folder);
			// An existing file of the same name is truncated and overwritten.
			try (Writer writer = Files.newBufferedWriter(folder.resolve(fileName), StandardCharsets.UTF_8)) {
				writer.write(render(payload, type));
			}
			log.info("Wrote " + folder.resolve(fileName));
		} catch (IOException | RuntimeException e) {
			log.warn("Cannot write " + fileName + ": " + e);
		}
	}

	/** Logs {@code [<code>] <message with parameter>: details}. */
	public void error(ErrorCode code, String parameter, String details, Class<?> source) {
		// The code must be non-null; its name and formatted message are both taken from it.
		LoggerFactory.getLogger(source).error("[" + code.name() + "] " + code.format(parameter) + ": " + details);
	}

	public void error(String message) {
		LoggerFactory.getLogger(LoggerQueueSingleton.class).error(message);
	}

	public void debug(String message) {
		LoggerFactory.getLogger(LoggerQueueSingleton.class).debug(message);
	}

	private String render(Object payload, Type type) {
		try {
			return type == null ? gson.toJson(payload) : gson.toJson(payload, type);
		} catch (RuntimeException | StackOverflowError e) {
			return String.valueOf(payload);
		}
	}
}
