/*
 * Drives a fixed test run from hard-coded local paths. It builds per-individual file names and
 * loads the true haplotypes. It then samples each partition of a Whole model and merges the
 * partitions one by one, printing an error report against the true haplotypes after each stage.
 * The haplotypes of the final merged partition become the model's result.
 */
package bridge;

public class Entrance{
	public static void main(String[] args){
		
		String MS = "C:\\Documents and Settings\\user1\\My Documents\\Projects\\phase\\ms_100k_t20.txt";
		String ref = "C:\\Documents and Settings\\user1\\My Documents\\Projects\\phase\\ref.fasta";
		String samples = "C:\\Documents and Settings\\user1\\My Documents\\Projects\\phase\\samples.txt";
		String fastq = "C:\\Documents and Settings\\user1\\My Documents\\Projects\\phase\\fastq\\";
		
		
		int indi_num = 30;
		int reads_len = 36;
		int insert_size = 1000;
		double error = 0.00001;
		int sd = 500;
		int coverage = 300;
		int pop_size = 100000;
		double confi_threshold = 0.8;
		
		/**************sequencing*************************/
		
		String[] fastqs = new String[indi_num]; 
		
		for (int i = 0; i < 2; i++){
			
			fastqs[i] = fastq + i + ".fastq";
		}
		
		/***************** Computing *********************/
		
		String[] snp_files = new String[indi_num];
		String[] blocks_files = new String[indi_num];
		String snp_file = "C:\\Documents and Settings\\user1\\My Documents\\Projects\\phase\\computing\\input\\snp_file.txt";
		String snp_file_without_11 = "C:\\Documents and Settings\\user1\\My Documents\\Projects\\phase\\computing\\input\\snp_file_without_11.txt";
		String quality_file = "C:\\Documents and Settings\\user1\\My Documents\\Projects\\phase\\computing\\input\\quality_file.txt";
		String block_file = "C:\\Documents and Settings\\user1\\My Documents\\Projects\\phase\\computing\\input\\block_file.txt";
		String block_file_without_11 = "C:\\Documents and Settings\\user1\\My Documents\\Projects\\phase\\computing\\input\\block_file_without_11.txt";
		
		for(int i=0;i<indi_num;i++){
			
			String snp = "C:\\Documents and Settings\\user1\\My Documents\\Projects\\phase\\align_results\\snp\\snp_" + i + ".out";
			snp_files[i] = snp;
			String cigar = "C:\\Documents and Settings\\user1\\My Documents\\Projects\\phase\\align_results\\cigar\\cigar_" + i + ".dat";
			String reads = "C:\\Documents and Settings\\user1\\My Documents\\Projects\\phase\\align_results\\reads\\" + i + "_aligned.fastq";
			String snp_pairs = "C:\\Documents and Settings\\user1\\My Documents\\Projects\\phase\\computing\\snp_pairs_" + i + ".txt";
			String snp_blocks = "C:\\Documents and Settings\\user1\\My Documents\\Projects\\phase\\computing\\snp_blocks_" + i + ".txt";
			blocks_files[i] = snp_blocks;
			
	    }
		
		String PHASE_output = "C:\\Documents and Settings\\user1\\My Documents\\Projects\\phase\\computing\\output\\hap.out";
		int partition_size = 20;
		int partition_times = 100;
		int iteration_times = 100;
		double theta = 20.0;
		String right = "C:\\Documents and Settings\\user1\\My Documents\\Projects\\phase\\snps_hap.txt";
		String right_without_11 = "C:\\Documents and Settings\\user1\\My Documents\\Projects\\phase\\snps_hap_without_11.txt";
		// The true-haplotype FASTA is parsed once here, and every compare call below checks
		// against this one object.
		Fasta right_hap = new Fasta(right);
		
		/********** improve ***************/
		Whole mcmc = new Whole(snp_file, block_file, quality_file, partition_size, partition_times, iteration_times, theta);
		// The steps run in this order: initial guess, then partitioning, then sampling of each
		// partition, then ligation.
		mcmc.init_guess();
		
		mcmc.generate_partition();
    	// Each partition is sampled with iteration_times passed as both of the first two arguments
    	// and 1 as the third.
    	for(int par=0;par<mcmc.partitions.length;par++){
    		
    		System.out.println("Partition: " + par + " ==============================");
    		(mcmc.partitions[par]).sampling(iteration_times, iteration_times, 1);
    	}
    	
    	for(int par=0;par<mcmc.partitions.length;par++){
    		
    		System.out.println("Partition: " + par + " Error report =================");
        	mcmc.partitions[par].compare(right_hap);
    	}
    	
        // ligate
    	int B=40;
    	// Ligation folds from the left. Slot 0 is replaced by its merge with partition i, so after
    	// the loop slot 0 holds the merge of all partitions; for example, 5 partitions need 4
    	// ligations. With a single partition the loop does not run, and B is 40 for every call.
    	for(int i=1;i<mcmc.partitions.length;i++){
    		
    		System.out.println("Ligation: " + i + " ==============================");
    		mcmc.partitions[0] = mcmc.ligate(mcmc.partitions[0], mcmc.partitions[i], B, iteration_times, iteration_times, 1);
    		
    		System.out.println("Ligation: " + i + " Error report =================");
        	mcmc.partitions[0].compare(right_hap);
        	
        	System.out.println("********************************************");
        	System.out.println();
    	}
    	
    	// The fully merged partition's haplotypes are copied into the model as the final answer.
    	mcmc.haplotypes = mcmc.partitions[0].haplotypes;
	}
	
}
