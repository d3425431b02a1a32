package lc.com.wup;

public final class R {
	public final static class string {
		private string() {

		}

		public final static int app_name = 2131296256;
	}
}
