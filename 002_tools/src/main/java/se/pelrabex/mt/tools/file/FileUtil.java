package se.pelrabex.mt.tools.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FileUtil {

	/**
	 * Moves a folder with all its contents to target, which must not exist. Across file systems
	 * the files are copied and the source is deleted.
	 */
	public static void moveFolder(File source, File target) throws IOException {
		try {
			Files.move(source.toPath(), target.toPath());
		} catch (IOException e) {
			if (target.exists() || !source.isDirectory()) {
				throw e;
			}
			Path from = source.toPath();
			List<Path> paths;
			try (Stream<Path> walk = Files.walk(from)) {
				paths = walk.collect(Collectors.toList());
			}
			for (Path path : paths) {
				Files.copy(path, target.toPath().resolve(from.relativize(path)));
			}
			paths.sort(Comparator.reverseOrder());
			for (Path path : paths) {
				Files.delete(path);
			}
		}
	}

	/**
	 * Writes text to file as UTF-8, creating missing parent folders.
	 */
	public static void write(String text, File file) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			Files.createDirectories(parent.toPath());
		}
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
