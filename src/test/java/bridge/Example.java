package bridge;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

// Test helper: the stubs/example files copied to a folder, and reading of the files the programs write.
class Example {

	// copies stubs/example into dir and returns dir with a trailing separator, as the programs take it
	static String copy(File dir) throws IOException {
		for (File f : new File("stubs/example").listFiles())
			Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
		return dir.getPath() + File.separator;
	}

	static List<String> lines(String file) throws IOException {
		return Files.readAllLines(Paths.get(file));
	}

	static void write(String file, String text) throws IOException {
		Files.write(Paths.get(file), text.getBytes());
	}

	// block_file.txt: for each individual its blocks, each as {positions, alleles}
	static List<List<String[][]>> blocks(String block_file) throws IOException {
		List<List<String[][]>> blocks = new ArrayList<>();
		List<String> lines = lines(block_file);
		for (int i = 0; i < lines.size(); i++) {
			if (lines.get(i).startsWith("#")) blocks.add(new ArrayList<>());
			else blocks.get(blocks.size() - 1).add(new String[][]{lines.get(i).split(" "), lines.get(++i).split(" ")});
		}
		return blocks;
	}

	// each individual's two haplotypes, the lines after a line ending in indi<i>; "(x)" is read as x
	static List<String[][]> haplotypes(String file) throws IOException {
		List<String[][]> haps = new ArrayList<>();
		List<String> lines = lines(file);
		for (int i = 0; i < lines.size(); i++) {
			if (lines.get(i).matches(".*indi\\d+"))
				haps.add(new String[][]{lines.get(i + 1).replaceAll("[()]", "").split(" "), lines.get(i + 2).replaceAll("[()]", "").split(" ")});
		}
		return haps;
	}
}
