{"version": {"engine": "2.0.0.3", "product": "2.0.0.3"}}
