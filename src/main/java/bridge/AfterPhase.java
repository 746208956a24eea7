/*
 * Runs the post-processing steps on one directory in a fixed order. It first scores the raw PHASE
 * and fastPHASE outputs against the true sequences, then builds improved versions of both outputs
 * from the block file, then scores the improved outputs the same way. Every file name is fixed and
 * is appended directly to the first argument, so that argument needs a trailing path separator.
 */
package bridge;

public class AfterPhase{
	public static void main(String[] args){
		
		String dir = args[0];
		String PHASE_output = dir + "Phase.result";
		String improved_PHASE = dir + "Phase_improved.result";
		String error_report_PHASE = dir + "error_report_PHASE.txt";
		String improved_error_report_PHASE = dir + "improved_error_report_PHASE.txt";
		String fastPHASE_input = dir + "snp_file.txt";
		String fastPHASE_output = dir + "fastphase_hapguess_switch.out";
		String improved_fastPHASE = dir + "fastPhase_improved.result";
		String error_report_fastPHASE = dir + "error_report_fastPHASE.txt";
		String improved_error_report_fastPHASE = dir + "improved_error_report_fastPHASE.txt";
		String true_seqs = dir + "true_seq.fasta";
		String block_file = dir + "block_file.txt";
		
		String out_stat1 = dir + "out_stat.stat1";
		String out_stat2 = dir + "out_stat.stat2";
		
		PostProcess.compute_error(PHASE_output, fastPHASE_output, true_seqs,
				error_report_PHASE, error_report_fastPHASE, out_stat1);
		
		PostProcess.improve_error_PHASE(PHASE_output, block_file, improved_PHASE);
		
		PostProcess.improve_error_fastPHASE(fastPHASE_input, fastPHASE_output, block_file,
				improved_fastPHASE);
		
		// This reads the two files written by the improve calls above, so it must stay after both
		// of them. It writes to the second stat file, which keeps the first-round statistics for
		// comparison.
		PostProcess.compute_error(improved_PHASE, improved_fastPHASE, true_seqs,
				improved_error_report_PHASE, improved_error_report_fastPHASE, out_stat2);	
	}
}
