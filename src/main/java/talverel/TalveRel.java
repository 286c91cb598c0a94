/*
 * Process-wide singleton whose OnExit cancels the file manager's timer, ending its request
 * timeouts and keep-alive checks.
 */
package talverel;

public final class TalveRel
{
    private static final class SingletonHolder  
    {  
        private static final TalveRel _singleInstance = new TalveRel();  
    }  
    
    private TalveRel()
    {
    }
    
	public void OnExit()
	{
		LFSControlManager.Instance().OnExit();
	}
	
	public static TalveRel Instance()
	{
		return SingletonHolder._singleInstance;
	}
}
