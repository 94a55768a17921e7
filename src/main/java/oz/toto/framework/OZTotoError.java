package oz.toto.framework;

/**
 * TOTO가 지원하는 에러 코드 정의<br>
 * 
 * @see oz.toto.framework.OZTotoWebView
 *
 */
public class OZTotoError {
	/**
	 * TOTO 프레임워크가 실행되는 프로세스가 제한 시간 내에 종료하지 않는 경우
	 */
	public static final String ERROR_RUN_DOMAIN_TIMEOUT			= "1001";
	
	/**
	 * TOTO 프레임워크는 준비되었으나 해당 웹모바일앱의 메니페스트 파일을 찾을 수 없음
	 */
	public static final String ERROR_NOTFOUND_TOTO_MANIFEST		= "1101";
	
	/**
	 * 원격 소스 사용 설정일 때 원격 manifest.json 파일을 열지 못하는 에러<br>
	 */
	public static final String ERROR_LOAD_FAIL_REMOTE_MANIFEST	= "1102";
	
	/**
	 * 로컬 소스 사용 설정일 때 로컬 웹 소스 매니페스트(웹루트/manifest.json) 파일을 열지 못하는 에러<br>
	 */
	public static final String ERROR_LOAD_FAIL_APP_MANIFEST		= "1103";
	
	/**
	 * TOTO 프레임워크가 웹소스를 찾지 못하는 경우 발생 시키는 에러<br>
	 */
	public static final String ERROR_NOTFOUND_WEBPAGE			= "2001";
	
	/**
	 * TOTO 에러와 관계된 url
	 */
	public String url;
	/**
	 * Codes are kept as strings, matching the ERROR_ constants above.
	 */
	public String errCode;
	public String errMsg;
	
	@Override
	public String toString(){
		// Null fields print as empty text, so the output never shows "null".
		return "OZTotoError url:" + (url != null ? url : "")
				+ " errCode:" + (errCode != null ? errCode : "")
				+ " errMsg:" + (errMsg != null ? errMsg : "");
	}
}
