package bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

public class PartitionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@org.junit.Test
	public void remove_pair_keeps_one_of_each_mirror_pair() {
		String[][] rows = {{"A", "C"}, {"T", "G"}, {"A", "G"}, {"T", "C"}};
		Set<String> kept = new HashSet<>();
		for (String[] row : Partition.remove_pair(rows)) kept.add(String.join("", row));
		assertEquals(2, kept.size());
		assertTrue(kept.contains("AC") != kept.contains("TG"));
		assertTrue(kept.contains("AG") != kept.contains("TC"));
	}

	@org.junit.Test
	public void compare_reports_a_mismatch_at_the_last_snp() throws Exception {
		String right = tmp.getRoot().getPath() + "/right.txt";
		Example.write(right, ">a\nACGT\n>b\nTGCA\n");
		Partition par = new Partition();
		par.start = 0;
		par.end = 3;
		par.partition_length = 4;
		par.ind_num = 1;
		par.haplotypes = new String[][]{{"A", "C", "G", "A"}, {"T", "G", "C", "T"}};
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			par.compare(new Fasta(right));
		} finally {
			System.setOut(out);
		}
		assertEquals(Arrays.asList("Par: from 0 to 3 : At ind 0: 1", "3 "), Arrays.asList(printed.toString().split("\\R")));
	}
}
