/*
 * Command-line entry that requires three arguments, parses the third as a double and passes all
 * three to Preparation.ssaha_snp_filter.
 */
package bridge;

public class SsahaSNPFilter {
	public static void main(String[] args) {
		if (args.length<3) {
			System.out.println("Filter for ssaha SNPs");
			System.out.println("Usage:<in_file><out_file><threshold of ratio for hets>");
			System.exit(1);
		}
		String in=args[0], out=args[1];
		double threshold=Double.parseDouble(args[2]);
		Preparation.ssaha_snp_filter(in,out,threshold);
	}
}
