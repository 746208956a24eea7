/*
 * Copies the samples file while cutting every sequence line down to the characters at chosen
 * 1-based positions. The positions come from the second line of a tab-separated numbers file.
 * Input lines are treated as header and sequence pairs: each header is written unchanged and the
 * line after it is filtered.
 */
package bridge;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;

public class OtherComputing{
	
	//extract snps from samples files
	public static void extract_snps(String samples, String numbers, String snps_hap){
		
		try{
			BufferedWriter bw = new BufferedWriter(new FileWriter(snps_hap));
			
			BufferedReader br1 = new BufferedReader(new FileReader(samples));
			String line1 = br1.readLine();
			
			BufferedReader br2 = new BufferedReader(new FileReader(numbers));
			String line2 = br2.readLine();
			// Only the second line of the numbers file is used; the first line is read and
			// discarded.
			line2 = br2.readLine(); //the second line
			String[] snps = line2.split("\t");
			int[] snps_num = new int[snps.length];
			for(int i=0;i<snps.length;i++){
				
				snps_num[i] =  Integer.parseInt(snps[i]);
			}
			
			while(line1!=null){
				
				bw.write(line1+"\n");
				line1 = br1.readLine();
				int number_index = 0;//~snps_num
				
				char[] temp = line1.toCharArray();
				
				// Positions must be in ascending order. The scan walks the sequence once and
				// advances number_index only when i+1 reaches the current position, so a smaller
				// later position is never reached. For example, positions 3 and 7 on ACGTACGT
				// write G and then G.
				for(int i=0;i<temp.length;i++){
					
					if(number_index >= snps_num.length){
						break;
					}
					if(i+1 == snps_num[number_index]){
						
						bw.write(temp[i]);
						
						// A newline follows every 20th selected character (number_index 19, 39,
						// and so on), which breaks each filtered sequence into rows of 20.
						if(number_index != 0 && (number_index+1)%20 == 0){
							bw.write("\n");
						}
						number_index ++;
					}
				}
				bw.write("\n");
				bw.flush();
				line1 = br1.readLine();
			}
			bw.close();
			br1.close();
			br2.close();
			
		} catch(Exception e){
			
			e.printStackTrace();
		}
	}
	
	
	
	
	public static void main(String[] args){
		
		String samples = "C:\\Documents and Settings\\user1\\My Documents\\Projects\\phase\\samples.txt";
		String numbers = "C:\\Documents and Settings\\user1\\My Documents\\Projects\\\\phase\\computing\\input\\s.txt";
		String snps_hap = "C:\\Documents and Settings\\user1\\My Documents\\Projects\\phase\\snps_hap.txt";
		
		extract_snps(samples, numbers, snps_hap);
	}
	
}
