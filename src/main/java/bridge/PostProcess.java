/*
 * Compares the phased haplotypes from two phasing tools against reference sequences, and rewrites
 * those haplotypes so that each block of alleles ends up on one chromosome. compute_error parses
 * the PHASE best pairs, the fastPHASE genotypes and a reference file into tables indexed
 * [individual][haplotype][site]. It writes per-individual mismatch positions and a one-row
 * summary. The two improve_error methods parse one tool's output and a block file grouped by
 * individual, then pass each individual's table to improve. In every parser a token starting with
 * "(" is cut to its second character, so "(1)" becomes "1".
 */
package bridge;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class PostProcess {

	/**
	 * The PHASE header fixes the individual and site counts, and the fastPHASE and reference
	 * tables are sized from them, so all three files must describe the same individuals and sites
	 * in the same order.
	 */
	public static void compute_error(String PHASE_output,
			String fastPHASE_output, String true_seqs,
			String errors_report_phase, String errors_report_fastPhase,
			String out_stat) {
		int phase_error = 0;
		int fastphase_error = 0;
		int ind_num = 0;
		int snp_num = 0;
		int het_num = 0;
		try {
			// Read PHASE results
			BufferedReader br_phase = new BufferedReader(new FileReader(
					PHASE_output));
			String line_PHASE = br_phase.readLine();
			while (line_PHASE != null) {
				// This loop stops at the "Number of Loci:" line, so "Number of Individuals:" must
				// appear earlier; otherwise ind_num stays 0 and every table below is empty.
				if (line_PHASE.startsWith("Number of Individuals:")) {
					ind_num = Integer.parseInt(line_PHASE.split(": ")[1]);
				}
				if (line_PHASE.startsWith("Number of Loci:")) {
					snp_num = Integer.parseInt(line_PHASE.split(": ")[1]);
					break;
				}
				line_PHASE = br_phase.readLine();
			}
			String[][][] allele_table_phase = new String[ind_num][2][snp_num];
			String[] positions = new String[snp_num];

			// The loop resumes on the loci line itself rather than reading past it, and "Positions
			// of loci" must come before "BEGIN BESTPAIRS1" because the loop ends after that
			// section.
			while (line_PHASE != null) {
				if (line_PHASE.startsWith("Positions of loci")) {
					positions = line_PHASE.split(": ")[1].split(" ");
				}
				if (line_PHASE.equals("BEGIN BESTPAIRS1")) {
					// Each individual takes three lines: one skipped line, then haplotype 0, then
					// haplotype 1, with one space-separated token per site.
					for (int i = 0; i < ind_num; i++) {
						line_PHASE = br_phase.readLine();
						line_PHASE = br_phase.readLine();
						String[] chr1 = line_PHASE.split(" ");
						for (int j = 0; j < snp_num; j++) {
							if (chr1[j].startsWith("(")) {
								allele_table_phase[i][0][j] = chr1[j]
										.substring(1, 2);
							} else
								allele_table_phase[i][0][j] = chr1[j];
						}
						line_PHASE = br_phase.readLine();
						String[] chr2 = line_PHASE.split(" ");
						for (int j = 0; j < snp_num; j++) {
							if (chr2[j].startsWith("(")) {
								allele_table_phase[i][1][j] = chr2[j]
										.substring(1, 2);
							} else
								allele_table_phase[i][1][j] = chr2[j];
						}

						// het_num sums, over all individuals, the sites where the two PHASE
						// haplotypes differ.
						for (int j = 0; j < snp_num; j++) {
							if (!allele_table_phase[i][1][j]
									.equals(allele_table_phase[i][0][j]))
								het_num++;
						}
					}
					break;
				}
				line_PHASE = br_phase.readLine();
			} // while

			// Read fastPHASE results
			BufferedReader br_fastphase = new BufferedReader(new FileReader(
					fastPHASE_output));
			String line_fastPHASE = br_fastphase.readLine();
			String[][][] allele_table_fastphase = new String[ind_num][2][snp_num];

			while (line_fastPHASE != null) {
				// The fastPHASE block uses the same three-line layout per individual, sized by the
				// counts taken from PHASE.
				if (line_fastPHASE.equals("BEGIN GENOTYPES")) {
					for (int i = 0; i < ind_num; i++) {
						line_fastPHASE = br_fastphase.readLine();
						line_fastPHASE = br_fastphase.readLine();
						String[] chr1 = line_fastPHASE.split(" ");
						for (int j = 0; j < snp_num; j++) {
							if (chr1[j].startsWith("(")) {
								allele_table_fastphase[i][0][j] = chr1[j]
										.substring(1, 2);
							} else
								allele_table_fastphase[i][0][j] = chr1[j];
						}
						line_fastPHASE = br_fastphase.readLine();
						String[] chr2 = line_fastPHASE.split(" ");
						for (int j = 0; j < snp_num; j++) {
							if (chr2[j].startsWith("(")) {
								allele_table_fastphase[i][1][j] = chr2[j]
										.substring(1, 2);
							} else
								allele_table_fastphase[i][1][j] = chr2[j];
						}

					}
					break;
				}
				line_fastPHASE = br_fastphase.readLine();
			} // while

			// Read the original samples
			BufferedReader br_true = new BufferedReader(new FileReader(
					true_seqs));
			// The reference file holds four lines per individual: a header, chromosome 0, a
			// skipped line and chromosome 1. The loop stops when the next header read returns
			// null.
			String line_samples = br_true.readLine();// line # 1
			String[][][] alleles_table_true = new String[ind_num][2][snp_num];
			int indi_index = 0;
			while (line_samples != null) {

				line_samples = br_true.readLine(); // chromosome 1 of this
				// individual
				for (int i = 0; i < snp_num; i++) {
					// Positions are 1-based character offsets into the sequence string, so
					// position 5 takes the character at index 4.
					int pos = Integer.parseInt(positions[i]);
					alleles_table_true[indi_index][0][i] = line_samples
							.substring(pos - 1, pos);
				}
				line_samples = br_true.readLine();
				line_samples = br_true.readLine(); // chromosome 2 of this
				// individual
				for (int i = 0; i < snp_num; i++) {
					int pos = Integer.parseInt(positions[i]);
					alleles_table_true[indi_index][1][i] = line_samples
							.substring(pos - 1, pos);
				}

				line_samples = br_true.readLine();
				indi_index++;
			} // while: read true allele table

			// Compute PHASE errors
			System.out.println("Comparison for PHASE:");
			BufferedWriter bw_report_phase = new BufferedWriter(new FileWriter(
					errors_report_phase));
			// counter1/record1 count mismatches of haplotype 0, and counter2/record2 those of
			// haplotype 1; both are measured against reference chromosome 0 only.
			int[] counter1 = new int[ind_num];
			boolean[][] record1 = new boolean[ind_num][snp_num];
			int[] counter2 = new int[ind_num];
			boolean[][] record2 = new boolean[ind_num][snp_num];
			for (int i = 0; i < ind_num; i++) {
				counter1[i] = 0;
				counter2[i] = 0;
				for (int j = 0; j < snp_num; j++) {
					if (!alleles_table_true[i][0][j]
							.equals(allele_table_phase[i][0][j])) {
						counter1[i]++;
						record1[i][j] = true;
					}
					if (!alleles_table_true[i][0][j]
							.equals(allele_table_phase[i][1][j])) {
						counter2[i]++;
						record2[i][j] = true;
					}
				}
				// The haplotype with fewer mismatches is charged as the error. A tie picks
				// haplotype 0; for example, counts 3 and 5 choose haplotype 0 and add 3 to
				// phase_error.
				int flag = (counter1[i] > counter2[i]) ? 2 : 1;
				if (flag == 1) {
					System.out.println("ind_" + i + ": " + counter1[i]);
					for (int j = 0; j < snp_num; j++) {
						if (record1[i][j]) {
							System.out.println(positions[j] + " ");
							phase_error++;
						}
					}
					// A report line ("ind_i" followed by tab-separated positions) is written only
					// for individuals with at least one mismatch.
					if (counter1[i] > 0) {
						bw_report_phase.write("ind_" + i + "\t");
						for (int j = 0; j < snp_num; j++) {
							if (record1[i][j]) {
								bw_report_phase.write(positions[j] + "\t");
							}
						}
						bw_report_phase.write("\n");
					}
				}
				if (flag == 2) {
					System.out.println("ind_" + i + ": " + counter2[i]);
					for (int j = 0; j < snp_num; j++) {
						if (record2[i][j]) {
							System.out.println(positions[j] + " ");
							phase_error++;
						}
					}
					if (counter2[i] > 0) {
						bw_report_phase.write("ind_" + i + "\t");
						for (int j = 0; j < snp_num; j++) {
							if (record2[i][j]) {
								bw_report_phase.write(positions[j] + "\t");
							}
						}
						bw_report_phase.write("\n");
					}
				}
				bw_report_phase.flush();
			}

			// Compute fastPHASE errors
			System.out.println("Comparison for fastPHASE:");
			BufferedWriter bw_report_fastphase = new BufferedWriter(
					new FileWriter(errors_report_fastPhase));
			int[] counter1_f = new int[ind_num];
			boolean[][] record1_f = new boolean[ind_num][snp_num];
			int[] counter2_f = new int[ind_num];
			boolean[][] record2_f = new boolean[ind_num][snp_num];
			// This repeats the PHASE comparison for fastPHASE, again against reference chromosome
			// 0.
			for (int i = 0; i < ind_num; i++) {
				counter1_f[i] = 0;
				counter2_f[i] = 0;
				for (int j = 0; j < snp_num; j++) {
					if (!alleles_table_true[i][0][j]
							.equals(allele_table_fastphase[i][0][j])) {
						counter1_f[i]++;
						record1_f[i][j] = true;
					}
					if (!alleles_table_true[i][0][j]
							.equals(allele_table_fastphase[i][1][j])) {
						counter2_f[i]++;
						record2_f[i][j] = true;
					}
				}
				int flag = (counter1_f[i] > counter2_f[i]) ? 2 : 1;
				if (flag == 1) {
					System.out.println("ind_" + i + ": " + counter1_f[i]);
					for (int j = 0; j < snp_num; j++) {
						if (record1_f[i][j]) {
							System.out.println(positions[j] + " ");
							fastphase_error++;
						}
					}
					if (counter1_f[i] > 0) {
						bw_report_fastphase.write("ind_" + i + "\t");
						for (int j = 0; j < snp_num; j++) {
							if (record1_f[i][j]) {
								bw_report_fastphase.write(positions[j] + "\t");
							}
						}
						bw_report_fastphase.write("\n");
					}
				}
				if (flag == 2) {
					System.out.println("ind_" + i + ": " + counter2_f[i]);
					for (int j = 0; j < snp_num; j++) {
						if (record2_f[i][j]) {
							System.out.println(positions[j] + " ");
							fastphase_error++;
						}
					}
					if (counter2_f[i] > 0) {
						bw_report_fastphase.write("ind_" + i + "\t");
						for (int j = 0; j < snp_num; j++) {
							if (record2_f[i][j]) {
								bw_report_fastphase.write(positions[j] + "\t");
							}
						}
						bw_report_fastphase.write("\n");
					}
				}
				bw_report_fastphase.flush();
			}

			BufferedWriter bw_stat = new BufferedWriter(new FileWriter(out_stat));
			bw_stat.write("total_het\ttotal_SNP\tPHASE\tfastPHASE\n");
			// total_SNP is written as sites x individuals; for example, 50 sites and 10
			// individuals give "50x10".
			bw_stat.write(het_num + "\t" + snp_num + "x" + ind_num + "\t"
					+ phase_error + "\t" + fastphase_error + "\n");
			bw_stat.flush();
			br_phase.close();
			br_fastphase.close();
			br_true.close();
			bw_report_phase.close();
			bw_report_fastphase.close();
			bw_stat.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the header lines into the output, reads the best pairs and the per-site
	 * probabilities, then writes each individual's block-corrected haplotypes between "BEGIN
	 * BESTPAIRS1" and "END BESTPAIRS1".
	 */
	public static void improve_error_PHASE(String PHASE_output,
			String block_file, String improved) {
		try {
			System.out.println("==============================\n"
					+ "Begin improving PHASE results");
			BufferedWriter bw = new BufferedWriter(new FileWriter(improved));
			// Read PHASE results
			BufferedReader br1 = new BufferedReader(new FileReader(PHASE_output));
			String line_PHASE = br1.readLine();
			int ind_num = 0;
			int snp_num = 0;
			while (line_PHASE != null) {
				if (line_PHASE.startsWith("Number of Individuals:")) {
					ind_num = Integer.parseInt(line_PHASE.split(": ")[1]);
					bw.write(line_PHASE + "\n");
				}
				if (line_PHASE.startsWith("Number of Loci:")) {
					snp_num = Integer.parseInt(line_PHASE.split(": ")[1]); 
					bw.write(line_PHASE + "\n");
					bw.flush();
					break;
				}
				line_PHASE = br1.readLine();
			}
			String[][][] allele_table = new String[ind_num][2][snp_num];
			double[][] confidence = new double[ind_num][snp_num];
			String[] positions = new String[snp_num];
			// There is no break after the best pairs, so reading goes on to "BEGIN PHASEPROBS".
			// That section must come after the best pairs, or the best pairs are never read.
			while (line_PHASE != null) {
				if (line_PHASE.startsWith("Positions of loci")) {
					positions = line_PHASE.split(": ")[1].split(" ");
					bw.write(line_PHASE + "\n");
					bw.flush();
				}
				if (line_PHASE.equals("BEGIN BESTPAIRS1")) {
					bw.write(line_PHASE + "\n");
					bw.flush();
					for (int i = 0; i < ind_num; i++) {
						line_PHASE = br1.readLine();
						line_PHASE = br1.readLine();
						String[] chr1 = line_PHASE.split(" ");
						for (int j = 0; j < snp_num; j++) {
							if (chr1[j].startsWith("(")) {
								allele_table[i][0][j] = chr1[j].substring(1, 2);
							} else
								allele_table[i][0][j] = chr1[j];
						}
						line_PHASE = br1.readLine();
						String[] chr2 = line_PHASE.split(" ");
						for (int j = 0; j < snp_num; j++) {
							if (chr2[j].startsWith("(")) {
								allele_table[i][1][j] = chr2[j].substring(1, 2);
							} else
								allele_table[i][1][j] = chr2[j];
						}
					}
				}
				if (line_PHASE.equals("BEGIN PHASEPROBS")) {
					// The PHASEPROBS section has one line per individual with no skipped line, and
					// one token per site.
					for (int i = 0; i < ind_num; i++) {
						line_PHASE = br1.readLine();
						String[] chr = line_PHASE.split(" ");
						for (int j = 0; j < snp_num; j++) {
							// A "=" token gets weight 2, which outweighs any parsed value of at
							// most 1 when improve sums the scores.
							if (chr[j].equals("=")) {
								confidence[i][j] = 2;
							} else {
								confidence[i][j] = Double
										.parseDouble(chr[j]);
							}
						}
					}
					break;
				}
				line_PHASE = br1.readLine();
			}
			// Read blocks
			BufferedReader br2 = new BufferedReader(new FileReader(block_file));
			String line_block = br2.readLine();
			// In the block file, a line starting with "#" moves to the next individual. Any other
			// line is a positions line, joined with the following alleles line by ":". A block
			// before the first "#" would index -1 and throw.
			HashSet[] blocks = new HashSet[ind_num];
			for (int i = 0; i < ind_num; i++) {
				blocks[i] = new HashSet<String>();
			}
			int index_ind = -1;
			while (line_block != null) {
				if (line_block.startsWith("#")) {
					index_ind++;
				} else {
					// Because the blocks are kept in a HashSet, duplicate blocks collapse and
					// iteration order is unspecified. Since improve applies blocks one after
					// another to a changing table, that order can affect the result.
					blocks[index_ind].add(line_block + ":" + br2.readLine());
				}
				line_block = br2.readLine();
			}

			for (int ind = 0; ind < ind_num; ind++) {
				System.out.println("ind" + ind);
				bw.write("#indi" + ind + "\n");
				bw.write(improve(blocks[ind], confidence[ind],
						allele_table[ind], positions));
				bw.flush();
			}
			bw.write("END BESTPAIRS1\n");
			bw.flush();
			br1.close();
			br2.close();
			bw.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes the individual count, the site count and the positions from the fastPHASE input file,
	 * because the output section parsed here carries no header. Every site weight is 1, so
	 * improve's scores become counts of matching sites.
	 */
	public static void improve_error_fastPHASE(String fastPHASE_input,
			String fastPHASE_output, String block_file, String improved) {

		System.out.println("==============================\n"
				+ "Begin improving fastPHASE results");
		try {
			// Read fastPHASE input
			BufferedReader br0 = new BufferedReader(new FileReader(
					fastPHASE_input));
			int ind_num = Integer.parseInt(br0.readLine());
			int snp_num = Integer.parseInt(br0.readLine());
			// The first two characters of the third line are dropped, and the rest is split into
			// the position labels.
			String temp = br0.readLine().substring(2);
			String[] positions = temp.split(" ");
			System.out.println(ind_num + " " + snp_num + " "
					+ positions.length);
			BufferedWriter bw = new BufferedWriter(new FileWriter(improved));
			BufferedReader br1 = new BufferedReader(new FileReader(
					fastPHASE_output));
			String line_fastPHASE = br1.readLine();
			String[][][] allele_table = new String[ind_num][2][snp_num];
			double[][] confidence = new double[ind_num][snp_num];
			// There is no break here, so the whole file is scanned after the genotypes are read.
			while (line_fastPHASE != null) {
				if (line_fastPHASE.equals("BEGIN GENOTYPES")) {
					bw.write(line_fastPHASE + "\n");
					bw.flush();
					for (int i = 0; i < ind_num; i++) {
						line_fastPHASE = br1.readLine();
						line_fastPHASE = br1.readLine();
						String[] chr1 = line_fastPHASE.split(" ");
						for (int j = 0; j < snp_num; j++) {
							if (chr1[j].startsWith("(")) {
								allele_table[i][0][j] = chr1[j].substring(1, 2);
							} else
								allele_table[i][0][j] = chr1[j];
						}
						line_fastPHASE = br1.readLine();
						String[] chr2 = line_fastPHASE.split(" ");
						for (int j = 0; j < snp_num; j++) {
							if (chr2[j].startsWith("(")) {
								allele_table[i][1][j] = chr2[j].substring(1, 2);
							} else
								allele_table[i][1][j] = chr2[j];
						}
					}
				}
				line_fastPHASE = br1.readLine();
			}
			for (int i = 0; i < ind_num; i++) {
				for (int j = 0; j < snp_num; j++) {
					confidence[i][j] = 1;
				}
			}
			// Read blocks
			BufferedReader br2 = new BufferedReader(new FileReader(block_file));
			String line_block = br2.readLine();
			HashSet[] blocks = new HashSet[ind_num];
			for (int i = 0; i < ind_num; i++) {
				blocks[i] = new HashSet();
			}
			int index_ind = -1;
			while (line_block != null) {
				if (line_block.startsWith("#")) {
					index_ind++;
				} else {
					blocks[index_ind].add(line_block + ":" + br2.readLine());
				}
				line_block = br2.readLine();
			}
			// Improve by block information
			for (int ind = 0; ind < ind_num; ind++) {
				System.out.println("ind" + ind);
				bw.write("#indi" + ind + "\n");
				bw.write(improve(blocks[ind], confidence[ind],
						allele_table[ind], positions));
				bw.flush();
			}
			bw.write("END GENOTYPES\n");
			bw.flush();
			br0.close();
			br1.close();
			br2.close();
			bw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the two haplotype lines after each block's alleles are moved onto one chromosome.
	 * For each block, the weights of the sites where the block allele matches haplotype 0 are
	 * summed, and separately those matching haplotype 1. Every site on the losing side is then
	 * swapped. For example, weights 0.9, 0.8 and 0.3, matching haplotypes 0, 0 and 1, give 1.7
	 * against 0.3, so only the third site is swapped. The work is done on a copy, and later blocks
	 * see the swaps made by earlier ones.
	 */
	public static String improve(HashSet<String> block, double[] confidence,
			String[][] allele_table, String[] positions) {
		String result = "";

		HashMap<String, String> positions_map = new HashMap<String, String>();
		for (int i = 0; i < positions.length; i++) {
			// Maps each position label to its column index, stored as a string. A label that is
			// not found yields null, and the parseInt below then throws NumberFormatException.
			positions_map.put(positions[i], i + "");
		}

		// The number of sites is taken from haplotype 0, and exactly two rows are assumed.
		int snp_num=allele_table[0].length;
		String[][] allele_table_new=new String[2][snp_num];	
		for (int i=0;i<2;i++){
			for (int j=0;j<snp_num;j++){
				allele_table_new[i][j]=allele_table[i][j];
			}
		}
		Iterator it = block.iterator();
		while (it.hasNext()) {
			String[] the_block = ((String) it.next()).split(":");
			String[] locations = the_block[0].split(" ");
			String[] alleles = the_block[1].split(" ");		

			// Calculate scores
			double conf0 = 0;
			double conf1 = 0;
			for (int i = 0; i < locations.length; i++) {
				int index = Integer.parseInt(positions_map.get(locations[i]));

				// A site where both haplotypes carry the block allele counts only toward side 0.
				if (alleles[i].equals(allele_table_new[0][index])) {
					conf0 += confidence[index];
				} else if (alleles[i].equals(allele_table_new[1][index])) {
					conf1 += confidence[index];
				} else {
					// An allele that matches neither haplotype adds nothing to either score.
					System.out.println("Alleles Wrong!");
				}
			}
			if (conf0 > conf1) {
				for (int i = 0; i < locations.length; i++) {
					int index = Integer.parseInt(positions_map.get(locations[i]));
					// At a site where both haplotypes hold the same allele, this swap exchanges
					// equal values and changes nothing.
					if (alleles[i].equals(allele_table_new[1][index])) {
						// switch alleles with less confidence to 0 side

						String temp = allele_table_new[0][index];
						allele_table_new[0][index] =allele_table_new[1][index];
						allele_table_new[1][index] = temp;

						System.out.println("changes at " + index + ":"+ locations[i] + " to 0");
						System.out.println("conf0: " + conf0 + "\tconf1: "+ conf1);
					}
				}
			}
			else if (conf0 < conf1) {
				for (int i = 0; i < locations.length; i++) {
					int index = Integer.parseInt(positions_map.get(locations[i]));
					if (alleles[i].equals(allele_table_new[0][index])) {
						// switch alleles with less confidence to 1 side

						String temp = allele_table_new[0][index];
						allele_table_new[0][index] =allele_table_new[1][index];
						allele_table_new[1][index] = temp;

						System.out.println("changes at " + index + ":"+ locations[i] + " to 1");
						System.out.println("conf0: " + conf0 + "\tconf1: "+ conf1);
					}
				}
			}
			else if (conf0 != 0) {
				System.out.println("Inconsistent, but can't decide");
			}
		}
		
		//Output - modified allele table
		for (int i=0;i<snp_num;i++){
			result+=allele_table_new[0][i]+" ";
		}
		result+="\n";
		for (int i=0;i<snp_num;i++){
			result+=allele_table_new[1][i]+" ";
		}
		result+="\n";


		return result;
	}

}
