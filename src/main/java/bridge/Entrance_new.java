/*
 * Simulates sequencing data. It builds true sample sequences from an ms file and a reference, then
 * simulates paired reads for each individual into dir/i.fastq with an error rate of zero. The ms
 * file and reference are given as names relative to dir, which is prefixed onto them.
 */
package bridge;

public class Entrance_new{
	public static void main(String[] args){
		
		if (args.length < 9){
			
			System.out.println("Usage: <dir><ms_file><ms_total><seq_num><rd_len><insert_size><insert_size_SD><coverage><ref>");
			
			System.exit(1);
		}

		String dir = args[0];
		String ms_file = args[1];
		int ms_total_seq = Integer.parseInt(args[2]);
		int seq_num = Integer.parseInt(args[3]);
		int rd_len = Integer.parseInt(args[4]);
		int insert_size = Integer.parseInt(args[5]);
		double insert_size_SD = Double.parseDouble(args[6]);
		double coverage = Double.parseDouble(args[7]);
		String reference = args[8];
		
		double error = 0;
		
		// Each individual carries two sequences, and this uses integer division, so a seq_num of 9
		// gives 4 individuals.
		int indi_num = seq_num/2;
		
		ms_file = dir + ms_file;
		reference = dir + reference;
		String samples = dir + "true_seq.fasta";
		//ms_file and reference -> samples
		Simulation.samples_generation(ms_file, reference, samples, indi_num, ms_total_seq);
		
		/**************sequencing*************************/
		
		String[] fastqs = new String[indi_num]; 

		for (int i = 0; i < indi_num; i++){
			
			fastqs[i] = dir + i + ".fastq";  //"i.fastq" prefix
		}
		
		Simulation.sequencing(samples, fastqs, rd_len, insert_size, insert_size_SD, coverage, error);
		 
	}

}
