/*
 * Runs each program end to end in a temporary folder and checks its output files against facts
 * recomputed here from the inputs: true sequences, SNP positions, blocks and genotypes. Six tests
 * copy the example files, and three write small inputs of their own, two of them from a seeded
 * Random so the run repeats exactly. Some tests chain calls, running AfterSsaha before the step
 * under test, or Whole's init_guess, generate_partition, sampling and ligate in that order. The
 * helpers at the end read the SNP positions, form an unordered genotype and count the blocks split
 * across both haplotypes.
 */
package bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

// One test a job, each started the way its users start it, on the stubs/example files or files written here.
public class JobsTest {

	/**
	 * Each test gets a fresh empty root, so the Files.copy calls in Example.copy, which do not
	 * replace files, never meet an existing file.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@org.junit.Test
	public void hi_mends_the_phase_by_the_blocks() throws Exception {
		String dir = Example.copy(tmp.getRoot());
		// The asserts below read each mended result at the input path plus ".hi".
		Hi.main(new String[]{"-d", dir, "-n", "5", "-t", "PHASE", "-p", dir + "Phase.result"});
		Hi.main(new String[]{"-p", dir + "fastphase_hapguess_switch.out", "-t", "fastPHASE", "-n", "5", "-d", dir});
		List<List<String[][]>> blocks = Example.blocks(dir + "block_file.txt");
		String[] positions = positions(dir);
		// The input phase must break at least one block, or the zero after mending would show
		// nothing; with min_sites 2 every block is counted.
		assertTrue(broken(dir + "Phase.result", blocks, positions, 2) > 0);
		assertEquals(0, broken(dir + "Phase.result.hi", blocks, positions, 2));
		// fastPHASE weighs every site alike, so only blocks of three sites or more have a majority
		assertTrue(broken(dir + "fastphase_hapguess_switch.out", blocks, positions, 3) > 0);
		assertEquals(0, broken(dir + "fastphase_hapguess_switch.out.hi", blocks, positions, 3));
	}

	@org.junit.Test
	public void after_ssaha_writes_the_snps_qualities_and_blocks() throws Exception {
		String dir = Example.copy(tmp.getRoot());
		AfterSsaha.main(new String[]{dir, "5"});
		List<String> snp_file = Example.lines(dir + "snp_file.txt");
		List<String> quality_file = Example.lines(dir + "quality_file.txt");
		// snp_file.txt puts each individual's two allele lines right after its "#indi<i>" line, so
		// Example.haplotypes reads the genotypes from it.
		List<String[][]> genotypes = Example.haplotypes(dir + "snp_file.txt");
		List<String> positions = Arrays.asList(positions(dir));
		Set<String> all_hets = new HashSet<>();
		for (int i = 0; i < 5; i++) {
			Set<String> hets = new HashSet<>();
			// Per individual i the file i.snp is read; on SNP_hez lines field 3 is the position
			// and field 6 the genotype, such as A/C, which must equal first line / second line of
			// snp_file at that column.
			for (String line : Example.lines(dir + i + ".snp")) {
				if (!line.startsWith("SNP_hez")) continue;
				String[] t = line.split(" ");
				hets.add(t[3]);
				int j = positions.indexOf(t[3]);
				assertEquals(t[6], genotypes.get(i)[0][j] + "/" + genotypes.get(i)[1][j]);
			}
			all_hets.addAll(hets);
			assertEquals("#indi" + i, quality_file.get(4 + 2 * i));
			String[] qualities = quality_file.get(5 + 2 * i).split(" ");
			// Every site not heterozygous in this individual's .snp must be homozygous in snp_file
			// and carry quality 1.0.
			for (int j = 0; j < positions.size(); j++) {
				if (!hets.contains(positions.get(j))) {
					assertEquals(genotypes.get(i)[0][j], genotypes.get(i)[1][j]);
					assertEquals("1.0", qualities[j]);
				}
			}
		}
		assertEquals("5", snp_file.get(0));
		assertEquals(all_hets.size() + "", snp_file.get(1));
		// A site appears only if some individual is heterozygous there, and the check after this
		// requires positions in strictly ascending order.
		assertEquals(all_hets, new HashSet<>(positions));
		for (int j = 1; j < positions.size(); j++)
			assertTrue(Integer.parseInt(positions.get(j - 1)) < Integer.parseInt(positions.get(j)));
		// each block holds the alleles of one of its individual's true chromosomes
		Fasta truth = new Fasta(dir + "true_seq.fasta");
		List<List<String[][]>> blocks = Example.blocks(dir + "block_file.txt");
		assertEquals(5, blocks.size());
		int longest = 0;
		for (int i = 0; i < 5; i++) {
			for (String[][] b : blocks.get(i)) {
				String alleles = String.join("", b[1]), chr1 = "", chr2 = "";
				for (String p : b[0]) {
					// Positions are 1-based, hence p - 1; sequences 2i and 2i+1 of the FASTA are
					// individual i's two chromosomes.
					chr1 += truth.sequences[2 * i].charAt(Integer.parseInt(p) - 1);
					chr2 += truth.sequences[2 * i + 1].charAt(Integer.parseInt(p) - 1);
				}
				assertTrue(alleles.equals(chr1) || alleles.equals(chr2));
				longest = Math.max(longest, b[0].length);
			}
		}
		// At least one block must span three or more sites, so the check covers more than pairs.
		assertTrue(longest >= 3);
	}

	@org.junit.Test
	public void after_phase_counts_fewer_errors_after_mending() throws Exception {
		String dir = Example.copy(tmp.getRoot());
		AfterSsaha.main(new String[]{dir, "5"});
		AfterPhase.main(new String[]{dir});
		String[] before = Example.lines(dir + "out_stat.stat1").get(1).split("\t");
		String[] after = Example.lines(dir + "out_stat.stat2").get(1).split("\t");
		// Column 1 must read 39x5, matching the 39 sites and 5 individuals of the example; columns
		// 2 and 3 must be strictly smaller after mending than before.
		assertEquals("39x5", after[1]);
		assertTrue(Integer.parseInt(after[2]) < Integer.parseInt(before[2]));
		assertTrue(Integer.parseInt(after[3]) < Integer.parseInt(before[3]));
	}

	@org.junit.Test
	public void entrance_new_draws_chromosomes_and_reads_them() throws Exception {
		String dir = tmp.getRoot().getPath() + File.separator;
		Random r = new Random(3);
		char[] ref = new char[400];
		// A seed of 3 makes the 400-base reference the same on every run.
		for (int i = 0; i < ref.length; i++) ref[i] = "ACGT".charAt(r.nextInt(4));
		Example.write(dir + "ref.fasta", ">ref\n" + new String(ref) + "\n");
		// four ms lines for eight chromosomes, so some line is drawn more than once
		String[] lines = {"100", "010", "001", "111"};
		Example.write(dir + "ms.txt", "ms 4 1 -s 3\n1 2 3\n\n//\nsegsites: 3\npositions: 0.1000 0.5000 0.9000\n" + String.join("\n", lines) + "\n");
		Entrance_new.main(new String[]{dir, "ms.txt", "4", "8", "20", "50", "10", "4", "ref.fasta"});
		Set<String> derived = new HashSet<>();
		// The ms positions 0.1, 0.5 and 0.9 scaled by the 400-base length give coordinates 40, 200
		// and 360.
		int[] coordinates = {40, 200, 360};
		for (String line : lines) {
			char[] chr = ref.clone();
			for (int s = 0; s < 3; s++)
				if (line.charAt(s) == '1') chr[coordinates[s]] = "TAGC".charAt("ATCG".indexOf(chr[coordinates[s]]));
			derived.add(new String(chr));
		}
		Fasta samples = new Fasta(dir + "true_seq.fasta");
		assertEquals(8, samples.seq_num);
		// Every drawn chromosome must equal the reference with one of the four ms lines applied.
		for (String chr : samples.sequences) assertTrue(derived.contains(chr));
		for (int i = 0; i < 4; i++) {
			List<String> fastq = Example.lines(dir + i + ".fastq");
			// Each FASTQ record takes four lines, so 160 lines are 40 reads.
			assertEquals(4 * 40, fastq.size());
			for (int k = 1; k < fastq.size(); k += 4) {
				String mate1 = fastq.get(k).substring(0, 20), mate2 = "";
				for (char c : fastq.get(k).substring(20).toCharArray()) mate2 = Preparation.complement(c) + mate2;
				String chr1 = samples.sequences[2 * i], chr2 = samples.sequences[2 * i + 1];
				// Both mates must lie on the same chromosome of individual i.
				assertTrue((chr1.contains(mate1) && chr1.contains(mate2)) || (chr2.contains(mate1) && chr2.contains(mate2)));
			}
		}
	}

	/**
	 * The timeout makes a run that never finishes placing reads fail instead of hanging.
	 */
	@org.junit.Test(timeout = 20000)
	public void entrance_new_writes_no_reads_where_a_pair_cannot_fit() throws Exception {
		String dir = tmp.getRoot().getPath() + File.separator;
		// 60 bases, shorter than two 20-base reads with a 50-base insert
		Example.write(dir + "ref.fasta", ">ref\n" + new String(new char[15]).replace("\0", "ACGT") + "\n");
		Example.write(dir + "ms.txt", "ms 2 1 -s 1\n1 2 3\n\n//\nsegsites: 1\npositions: 0.5000\n1\n0\n");
		Entrance_new.main(new String[]{dir, "ms.txt", "2", "2", "20", "50", "10", "4", "ref.fasta"});
		// Both chromosomes are still written even though no read fits.
		assertEquals(2, new Fasta(dir + "true_seq.fasta").seq_num);
		assertEquals(0, Example.lines(dir + "0.fastq").size());
	}

	@org.junit.Test
	public void ssaha_snp_filter_keeps_rewrites_and_drops() throws Exception {
		String dir = Example.copy(tmp.getRoot());
		SsahaSNPFilter.main(new String[]{dir + "ssaha_raw.snp", dir + "filtered.snp", "10"});
		// Lines are compared exactly, including the trailing space on the second, so the spacing
		// of a rewritten line matters.
		assertEquals(Arrays.asList(
				"SNP_hez: 60 ref 28 24 A A/C 12 12 0 0 0 0 0 0 0 0",
				"SNP_hom: 60 ref 39 32 A G 2 0 30 0 0 0 0 0 0 0 ",
				"SNP_hom: 60 ref 81 14 A C 0 14 0 0 0 0 0 0 0 0"), Example.lines(dir + "filtered.snp"));
	}

	@org.junit.Test
	public void other_computing_takes_each_chromosomes_alleles() throws Exception {
		String dir = Example.copy(tmp.getRoot());
		OtherComputing.extract_snps(dir + "true_seq.fasta", dir + "s.txt", dir + "snps_hap.txt");
		Fasta samples = new Fasta(dir + "true_seq.fasta"), snps = new Fasta(dir + "snps_hap.txt");
		assertEquals(10, snps.seq_num);
		String[] positions = Example.lines(dir + "s.txt").get(1).split("\t");
		for (int k = 0; k < 10; k++) {
			String expected = "";
			for (String p : positions)
				expected += samples.sequences[k].charAt(Integer.parseInt(p) - 1);
			assertEquals(samples.seq_names[k], snps.seq_names[k]);
			assertEquals(expected, snps.sequences[k]);
		}
	}

	@org.junit.Test
	public void entrance_ligates_partitions_over_every_snp() throws Exception {
		String dir = Example.copy(tmp.getRoot());
		AfterSsaha.main(new String[]{dir, "5"});
		OtherComputing.extract_snps(dir + "true_seq.fasta", dir + "s.txt", dir + "snps_hap.txt");
		Fasta right_hap = new Fasta(dir + "snps_hap.txt");
		// 20 is the partition size and 20.0 the theta that Partition also takes.
		Whole mcmc = new Whole(dir + "snp_file.txt", dir + "block_file.txt", dir + "quality_file.txt", 20, 100, 100, 20.0);
		mcmc.init_guess();
		mcmc.generate_partition();
		assertTrue(mcmc.partitions.length >= 2);
		for (Partition par : mcmc.partitions) par.sampling(20, 20, 1);
		for (Partition par : mcmc.partitions) par.compare(right_hap);
		for (int i = 1; i < mcmc.partitions.length; i++) {
			// Each next partition is folded into slot 0 from left to right, so after the loop slot
			// 0 spans sites 0 to 38.
			mcmc.partitions[0] = mcmc.ligate(mcmc.partitions[0], mcmc.partitions[i], 40, 20, 20, 1);
			mcmc.partitions[0].compare(right_hap);
		}
		Partition all = mcmc.partitions[0];
		assertEquals(0, all.start);
		assertEquals(38, all.end);
		assertEquals(39, all.partition_length);
		List<String[][]> genotypes = Example.haplotypes(dir + "snp_file.txt");
		for (int i = 0; i < 5; i++)
			for (int j = 0; j < 39; j++)
				assertEquals(genotype(genotypes.get(i)[0][j], genotypes.get(i)[1][j]), genotype(all.haplotypes[2 * i][j], all.haplotypes[2 * i + 1][j]));
	}

	@org.junit.Test
	public void whole_analysis_keeps_genotypes_and_blocks() throws Exception {
		String dir = tmp.getRoot().getPath() + File.separator;
		Random r = new Random(1);
		int n = 10, m = 50;
		String[][] haps = new String[2 * n][m];
		String[] positions = new String[m];
		// snp_file layout: individual count, site count, "P" and the positions 5, 15, ..., 495, a
		// line of 50 'S', then "#indi<i>" and two allele lines with a trailing space per
		// individual.
		String snp_file = n + "\n" + m + "\nP", block_file = "";
		for (int j = 0; j < m; j++) {
			positions[j] = (10 * j + 5) + "";
			snp_file += " " + positions[j];
		}
		snp_file += "\n" + new String(new char[m]).replace('\0', 'S') + "\n";
		for (int i = 0; i < n; i++) {
			List<Integer> hets = new ArrayList<>();
			for (int j = 0; j < m; j++) {
				// An allele is base j mod 4, or with chance 0.4 the next base, so at j = 0 each
				// side is A or C and a site is heterozygous only where the two draws differ.
				for (int h = 0; h < 2; h++) haps[2 * i + h][j] = "ACGT".charAt((j + (r.nextDouble() < 0.4 ? 1 : 0)) % 4) + "";
				if (!haps[2 * i][j].equals(haps[2 * i + 1][j])) hets.add(j);
			}
			snp_file += "#indi" + i + "\n" + String.join(" ", haps[2 * i]) + " \n" + String.join(" ", haps[2 * i + 1]) + " \n";
			// blocks of three consecutive het sites, their alleles taken from either haplotype
			block_file += "#indi" + i + "\n";
			// k + 2 < size keeps only full triples, so the last one or two heterozygous sites of
			// an individual may be in no block.
			for (int k = 0; k + 2 < hets.size(); k += 3) {
				int side = r.nextInt(2);
				String sites = "", alleles = "";
				for (int j : hets.subList(k, k + 3)) {
					sites += positions[j] + " ";
					alleles += haps[2 * i + side][j] + " ";
				}
				block_file += sites + "\n" + alleles + "\n";
			}
		}
		Example.write(dir + "snp_file.txt", snp_file);
		Example.write(dir + "block_file.txt", block_file);
		Whole whole = new Whole(dir + "snp_file.txt", dir + "block_file.txt", dir + "quality_file.txt", 20, 2, 20, 20.0);
		whole.analysis();
		whole.output(dir + "out.txt");
		List<String[][]> out = Example.haplotypes(dir + "out.txt");
		// The output has three lines per individual: the name line and two allele lines.
		assertEquals(3 * n, Example.lines(dir + "out.txt").size());
		assertEquals(n, out.size());
		for (int i = 0; i < n; i++)
			for (int j = 0; j < m; j++)
				assertEquals(genotype(haps[2 * i][j], haps[2 * i + 1][j]), genotype(out.get(i)[0][j], out.get(i)[1][j]));
		assertEquals(0, broken(dir + "out.txt", Example.blocks(dir + "block_file.txt"), positions, 2));
	}

	private static String[] positions(String dir) throws IOException {
		return Example.lines(dir + "snp_file.txt").get(2).substring(2).split(" ");
	}

	private static String genotype(String a, String b) {
		// Ordering the two alleles makes A,C and C,A both give AC, so a swapped phase still
		// matches.
		return a.compareTo(b) < 0 ? a + b : b + a;
	}

	// the blocks of at least min_sites sites whose alleles are not all on one haplotype of file
	private static int broken(String file, List<List<String[][]>> blocks, String[] positions, int min_sites) throws IOException {
		List<String> pos = Arrays.asList(positions);
		List<String[][]> haps = Example.haplotypes(file);
		int broken = 0;
		for (int i = 0; i < blocks.size(); i++) {
			for (String[][] b : blocks.get(i)) {
				boolean on0 = true, on1 = true;
				for (int k = 0; k < b[0].length; k++) {
					// pos.indexOf maps a block position to its column; for alleles A C against
					// haplotypes A G and T C, on0 fails at the second site and on1 at the first,
					// so the block counts as broken.
					on0 &= haps.get(i)[0][pos.indexOf(b[0][k])].equals(b[1][k]);
					on1 &= haps.get(i)[1][pos.indexOf(b[0][k])].equals(b[1][k]);
				}
				// Blocks shorter than min_sites are checked but never counted.
				if (b[0].length >= min_sites && !on0 && !on1) broken++;
			}
		}
		return broken;
	}
}
