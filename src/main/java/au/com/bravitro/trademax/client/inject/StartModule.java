/*
 * Sets up java.util.logging: every Formatter binding, plain or named fileFormatter or
 * consoleFormatter, resolves to CompactFormatter, and two named handlers are provided, a rotating
 * file log in the injected directory and a console handler.
 */
package au.com.bravitro.trademax.client.inject;

import com.dionglobal.trademax.common.logging.CompactFormatter;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.name.Named;
import com.google.inject.name.Names;

import java.io.File;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;

public class StartModule extends AbstractModule {
	/**
	 * Per-file size limit passed to FileHandler: 1024*1024*2 = 2,097,152 bytes.
	 */
	public static final int MAX_LOG_SIZE = 1024*1024*2;

	@Override
	protected void configure() {
		bind(Formatter.class).to(CompactFormatter.class);
		bind(Formatter.class).annotatedWith(Names.named("fileFormatter")).to(CompactFormatter.class);
		bind(Formatter.class).annotatedWith(Names.named("consoleFormatter")).to(CompactFormatter.class);
	}
	
	@Provides @Named("fileHandler")
	public Handler fileHandler(@Named("tradeMaxLogDirectory") File tradeMaxDir) {
		try {
			// %g becomes the generation number 0 to 9 across 10 rotating files, and append=true
			// keeps earlier log content when the handler reopens.
			return new FileHandler(tradeMaxDir.getAbsolutePath() + "/trademax.%g.log", MAX_LOG_SIZE, 10, true);
		}
		catch (Exception e) {
			// Any failure opening the log file yields null instead of an exception.
			return null;
		}
 	}

	@Provides @Named("consoleHandler")
	public Handler consoleHandler() {
		return new ConsoleHandler() {
			{
				// ConsoleHandler writes to System.err by default; this initializer redirects it to
				// System.out.
				setOutputStream(System.out);
			}
		};
	}

}
