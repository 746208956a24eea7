/*
 * Loads a FASTA file into parallel arrays of names, sequences and lengths by reading the file
 * twice. The first pass counts header lines to size the arrays, and the second pass fills them.
 * Any exception is printed and not rethrown, which leaves the fields in whatever state they
 * reached.
 */
package bridge;

import java.io.BufferedReader;
import java.io.FileReader;

public class Fasta{
	public String[] seq_names;
	public String[] sequences;
	public int seq_num;
	public int[] seq_lengths;
	
    public Fasta(String input){
		
		try{
			BufferedReader br = new BufferedReader(new FileReader(input));
			String line_ref = br.readLine();
			
			//find out the seq_num
			while(line_ref != null){

			   if(line_ref.startsWith(">")){
				   seq_num ++;
			    }
			   line_ref = br.readLine();
			   
			}
			
			seq_names = new String[seq_num];
			sequences = new String[seq_num];
			seq_lengths = new int[seq_num];
			for(int i=0;i<seq_num;i++){
				seq_lengths[i] = 0;
				sequences[i] = "";
			}
			
			br.close();
			//set store the seqs
			br = new BufferedReader(new FileReader(input));
			line_ref = br.readLine();
			// The index starts at -1 so that the first '>' header moves it to slot 0.
			int ref_index = -1;
			while(line_ref != null){

				if(line_ref.startsWith(">")){
					
				   // The stored name is the header line without its leading '>'.
				   seq_names[++ref_index] = line_ref.substring(1); 
				 }
				else{

					// Lines of a record that spans several lines are joined with no separator, so
					// seq_lengths[i] matches sequences[i].length().
					sequences[ref_index] += line_ref;
					seq_lengths[ref_index] += line_ref.length();
				}
			  line_ref = br.readLine();
			  
			}
			br.close();

			
		} catch(Exception e){	
			e.printStackTrace();			
		}	
	}

	
	
}
